/*
 * Exception whose message joins an optional text, the parser's position and the cause, keeping the
 * cause so printStackTrace prints this message and then the cause's trace under one lock on
 * System.err.
 */
package unnamed;

public final class PositionException extends Exception
{

    private Throwable nested;

    public PositionException(final String s, final XmlParser xmlParser, final Throwable t) {
        super(((s == null) ? "" : (s + " ")) + ((xmlParser == null) ? "" : new StringBuffer().append("(position:").append(xmlParser.getPosition()).append(") ").toString()) + ((t == null) ? "" : new StringBuffer().append("caused by: ").append(t).toString()));
        this.nested = t;
    }

    public final void printStackTrace() {
        if (this.nested == null) {
            super.printStackTrace();
            return;
        }
        synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:");
            this.nested.printStackTrace();
        }
    }

}
