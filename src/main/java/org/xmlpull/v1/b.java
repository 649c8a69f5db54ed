package org.xmlpull.v1;

/**
 * This class represents an XML pull specific exception
 */
public final class b extends Exception  {
	protected Throwable a;
    /** 
     * Creates an exception
     * 
     * @param message A string describing the cause of the error
     * @param location The location in the xml code where the error occured
     */
    public b (String message,XmlPullParser location,
        Throwable cause) {
        
        super (
            (message == null? "" : message + " ") + 
            (location == null ? "" : "(position:" + location.getPositionDescription() + ") ") + 
            (cause == null ? "" : "caused by: " + cause)
		);
        
        this.a = cause;
    }

    public final void printStackTrace() {
        
        if (a == null) 
            super.printStackTrace();
        else {
            synchronized (System.err) {
                System.err.println (super.getMessage() + "; nested exception is:");
                a.printStackTrace ();
            }
        }
    }
}
