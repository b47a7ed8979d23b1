package mail;

/** The client's e-mail, where the service sends invoices. */
public class MailApi {

    /** The client has no e-mail to send an invoice to. */
    public static class NoMailException extends Exception {
        public NoMailException() {
            super("The client has no e-mail");
        }
    }
}
