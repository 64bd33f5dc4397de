package DravoDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AWS region codes, the names they are also given by, and the domain of their endpoints.
 */
public final class AwsRegions {
    private static final Map<String, String> NAMES = new LinkedHashMap<String, String>();

    static {
        String[][] regions = { { "us-east-1", "NORTHERNVIRGINIA" }, { "us-east-2", "OHIO" }, { "us-west-1", "NORTHERNCALIFORNIA" },
                { "us-west-2", "OREGON" }, { "ca-central-1", "CANADA" }, { "eu-west-1", "IRELAND" }, { "eu-west-2", "LONDON" },
                { "eu-west-3", "PARIS" }, { "eu-central-1", "FRANKFURT" }, { "eu-north-1", "STOCKHOLM" }, { "eu-south-1", "MILAN" },
                { "ap-northeast-1", "TOKYO" }, { "ap-northeast-2", "SEOUL" }, { "ap-northeast-3", "OSAKA" }, { "ap-southeast-1", "SINGAPORE" },
                { "ap-southeast-2", "SYDNEY" }, { "ap-south-1", "MUMBAI" }, { "ap-east-1", "HONGKONG" }, { "sa-east-1", "SAOPAULO" },
                { "me-south-1", "BAHRAIN" }, { "af-south-1", "CAPETOWN" }, { "cn-north-1", "BEIJING" }, { "cn-northwest-1", "NINGXIA" },
                { "us-gov-west-1", "GOVCLOUDWEST" }, { "us-gov-east-1", "GOVCLOUDEAST" } };
        for (String[] r : regions) {
            NAMES.put(r[1], r[0]);
        }
    }

    private AwsRegions() {
    }

    /** The region code of a code or a region name (ignoring case, spaces and dashes), or null. */
    public static String lookupCode(String region) {
        if (StringUtils.isEmpty(region)) {
            return null;
        }
        String r = region.trim().toLowerCase();
        if (NAMES.containsValue(r)) {
            return r;
        }
        return NAMES.get(r.toUpperCase().replaceAll("[\\s_-]", ""));
    }

    /** The region as a code: a known name becomes its code, other text is lower-cased. */
    public static String normalize(String region) {
        if (StringUtils.isEmpty(region)) {
            return region;
        }
        String code = lookupCode(region);
        return code != null ? code : region.trim().toLowerCase();
    }

    /** The domain of the region's endpoints: region.amazonaws.com, .com.cn in China, amazonaws.com for no region. */
    public static String getDomainSuffix(String region) {
        if (StringUtils.isEmpty(region)) {
            return "amazonaws.com";
        }
        return region + (region.startsWith("cn-") ? ".amazonaws.com.cn" : ".amazonaws.com");
    }
}
