package DravoDor;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * An OData property of an entity as a request writes it: its column and property names, Edm
 * type, value, key and navigation relations (comma lists), and, for a complex property, its
 * members.
 */
public class ODataProperty {
    public String columnName;
    public String propertyName;
    public String edmType;
    public int dataType = java.sql.Types.VARCHAR;
    public String value;
    public boolean selected;
    public boolean isKey;
    public boolean required;
    public boolean isRaw;
    /** The entity sets the value is a key of. */
    public String keyEntitySet;
    /** The entity sets of the navigation. */
    public String navEntitySet;
    /** The navigation properties. */
    public String navProperty;
    /** Whether each navigation is a collection. */
    public String collectionFlags;
    /** The column's further properties, by lower-case name. */
    public Map<String, String> attributes = new HashMap<String, String>();
    public Hashtable<String, ODataProperty> children;

    public ODataProperty() {
    }

    /**
     * The property of a column: its SQL name as the property name, other:internalcolumnname as the
     * column name (else the SQL name), other:internaldatatype as the Edm type, the relations from
     * other:navproperty, other:navigationentityset, other:keyentityset and other:iscollection; a key
     * column is selected.
     */
    public ODataProperty(Column column) {
        this.propertyName = column.getName();
        this.columnName = StringUtils.defaultIfEmpty(column.getString("other:internalcolumnname"), column.getName());
        this.edmType = column.getString("other:internaldatatype");
        this.dataType = column.getDataType();
        this.navProperty = column.getString("other:navproperty");
        this.navEntitySet = column.getString("other:navigationentityset");
        this.keyEntitySet = column.getString("other:keyentityset");
        this.collectionFlags = column.getString("other:iscollection");
        this.isKey = column.isKey() || StringUtils.toBoolean(column.getString("other:internalkey"), false);
        this.selected = this.isKey;
        this.required = StringUtils.toBoolean(column.getString("required"), false);
        this.isRaw = StringUtils.toBoolean(column.getString("other:israw"), false);
        List props = column.getExtendedProperties();
        for (int i = 0; props != null && i + 1 < props.size(); i += 2) {
            if (props.get(i) != null && props.get(i + 1) != null) {
                this.attributes.put(props.get(i).toString().toLowerCase(), props.get(i + 1).toString());
            }
        }
        String groups = StringUtils.defaultIfEmpty(column.getString("AlternateKeyGroups"), column.getString("other:AlternateKeyGroups"));
        if (!StringUtils.isEmpty(groups)) {
            this.attributes.put("alternatekeygroups", groups);
        }
    }

    /** Fills this property from the other. */
    public void copyFrom(ODataProperty other) {
        this.columnName = other.columnName;
        this.propertyName = other.propertyName;
        this.edmType = other.edmType;
        this.dataType = other.dataType;
        this.value = other.value;
        this.selected = other.selected;
        this.isKey = other.isKey;
        this.required = other.required;
        this.isRaw = other.isRaw;
        this.keyEntitySet = other.keyEntitySet;
        this.navEntitySet = other.navEntitySet;
        this.navProperty = other.navProperty;
        this.collectionFlags = other.collectionFlags;
        this.attributes = new HashMap<String, String>(other.attributes);
        this.children = other.children == null ? null : new Hashtable<String, ODataProperty>(other.children);
    }
}
