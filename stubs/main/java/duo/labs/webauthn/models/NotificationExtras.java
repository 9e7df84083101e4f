// Stands in for an Android WebAuthn authenticator library: the notification an authentication answers.
package duo.labs.webauthn.models;

public class NotificationExtras {
    private final String method;
    private final String messageId;
    private final String title;

    public NotificationExtras(String method, String messageId, String title) {
        this.method = method;
        this.messageId = messageId;
        this.title = title;
    }

    public String getMethod() {
        return method;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }
}
