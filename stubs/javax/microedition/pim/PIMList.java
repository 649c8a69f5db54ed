package javax.microedition.pim;

import java.util.Enumeration;

/** JSR-75 PIMList, stand-in (see PIM): the members InviteScreen calls. */
public interface PIMList {

    /**
     * JSR-75's PIMList also declares getName and many more; this one has only three.
     */
    Enumeration items();

    boolean isSupportedField(int field);

    void close();
}
