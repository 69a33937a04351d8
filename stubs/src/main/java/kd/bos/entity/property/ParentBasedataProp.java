// Stand-in for the host platform: the "parent" reference of a tree base data, whose long numbers join levels with a delimiter.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {

    private final String longNumberDLM;

    public ParentBasedataProp(String name, String column, String refEntity, String longNumberDLM) {
        super(name, "ref", column, refEntity, null);
        this.longNumberDLM = longNumberDLM;
    }

    public String getLongNumberDLM() {
        return longNumberDLM;
    }
}
