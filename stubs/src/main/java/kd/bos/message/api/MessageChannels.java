// Stand-in for the host platform: the message centre's channels, each with its number.
package kd.bos.message.api;

public enum MessageChannels {
    MC(1), EMAIL(2), SMS(3);

    private final int number;

    MessageChannels(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }

    /** The channel of a number as text, or null. */
    public static MessageChannels of(String number) {
        for (MessageChannels c : values()) {
            if (String.valueOf(c.number).equals(number)) {
                return c;
            }
        }
        return null;
    }
}
