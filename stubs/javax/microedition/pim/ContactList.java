package javax.microedition.pim;

/** JSR-75 ContactList, stand-in (see PIM). */
public interface ContactList extends PIMList {
}
