package javax.microedition.pim;

/** JSR-75 Contact, stand-in (see PIM): the members InviteScreen calls. */
public interface Contact {

    /**
     * Unlike JSR-75, where Contact extends PIMItem with many more members, this one has only
     * these.
     */
    int FORMATTED_NAME = 105;
    int TEL = 115;

    int countValues(int field);

    String getString(int field, int index);
}
