package DravoDor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The Class EdiAttachment.
 */
public class EdiAttachment extends AttachmentBase {
    	
	/** The data. */
	private byte[] data = EdiAttachment.EMPTY_DATA;
    
	/** The content type. */
	private String contentType = "application/edi-x12";
    
	/** The file path. */
	private String filePath = "";
    
	/** The file name. */
	private String fileName = "rfc1767.edi";
    
	/** The comment. */
	private String comment = "";
    
    /** The charsetID */
    private String charset = null;
    
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    
    
	/**
	 * Instantiates a new edi attachment.
	 */
	public EdiAttachment() {
	}
    
	/**
	 * Instantiates a new edi attachment.
	 *
	 * @param filePath the file path
	 * @param contentType the content type
	 */
	public EdiAttachment(String filePath, String contentType) {
		// Setting the path also derives the file name from its last element. A null path throws
		// NullPointerException in new File.
		setFilePath(filePath);
		setContentType(contentType);
	} //end constructor
    
	/**
	 * Instantiates a new edi attachment.
	 *
	 * @param filePath the file path
	 * @param contentType the content type
	 * @param fileName the file name
	 */
	public EdiAttachment(String filePath, String contentType, String fileName) {
		this(filePath, contentType);
		// An explicit name replaces the one derived from the path.
		setFileName(fileName);
	} //end constructor

	/**
	 * Gets the data of the content.
	 *
	 * @return the data
	 */
	public byte[] getData() {
        // Never null: the field starts as EMPTY_DATA, and setData replaces null with it.
        return data;
	}//end getData
    
	
	/**
	 * Sets the data; null stores an empty array.
	 *
	 * @param data the data
	 */
    public void setData(byte[] data) {
        this.data = data == null ? EMPTY_DATA : data;
	}//end setData
    
	/**
	 * Gets the content type.
	 *
	 * @return the content type
	 */
    public String getContentType() {
        return contentType;
	}//end getContentType
    
	
	/**
	 * Sets the content type and takes the charset from its parameters.
	 *
	 * @param value the content type
	 */
    public void setContentType(String value) {
        // The charset changes only when the type carries a charset parameter; otherwise the
        // previous value stays. With several charset parameters, the last one wins.
        contentType = value;
        // set the charset from the content type parameters
        Vector contentTypeAndParams = HeaderParam.parse(contentType);
        for (int i = 0; i < contentTypeAndParams.size(); i++)
        {
            HeaderParam pair = (HeaderParam)contentTypeAndParams.elementAt(i);
            if (pair.hasName("charset"))
            {
                charset = pair.getValue();
            }
        }
	}//end setContentType

	/**
	 * Gets the file path.
	 *
	 * @return filePath
	 */
	public String getFilePath() {
		return filePath;
	}
    
	/**
	 * Sets the file path and takes the file name from it.
	 *
	 * @param filePath the file path
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
		setFileName((new File(filePath)).getName());
	}

	/**
	 * @return the input stream
	 */
	public InputStream getInputStream() {
		return inputStream;
	}
    
    /**
     * Get the name of the attachment. This may contain only the name of the file or the full path of the file.
     *
     * @return fileName name of the file associated with the attachment
     */
    public String getFileName() {
        return fileName;
	} //end getFileName
    
    /**
     * Set the name of the file as it appears in the attachment; surrounding quotes are removed.
     *
     * @param name The fileName to set.
     */
    public void setFileName(String name)
    {
        // A null or empty name is ignored and the previous name is kept. For example, "\"a.edi\""
        // becomes "a.edi", and a name made only of quotes becomes an empty string.
        if (name != null && !name.equals(""))
        {
            int start = 0;
            int end = name.length();
            for (; start < name.length() && name.charAt(start) == '\"'; start++);
            for (; end > start && name.charAt(end-1) == '\"'; end--);
            fileName = name.substring(start, end);
        }
    }
    
    @Override
    public String getCharset()
    {
        return this.charset;
    }

} //end class
