/*
 * Stand-in for a card put on the reader stand-in (stubs/com/obvario/bluetooth). A card is a device:
 * it gives its ATR and answers command APDUs from its own memory. This plain card knows no
 * command; the other cards here extend it.
 */
package cards;

import java.util.Arrays;

public class Card {

    private final byte[] _atr;

    protected Card(byte[] atr) {
        _atr = atr;
    }

    public byte[] getAtr() {
        return _atr.clone();
    }

    public byte[] transmit(byte[] apdu) {
        return status(0x6D00);
    }

    static byte[] status(int statusWord) {
        return answer(new byte[0], statusWord);
    }

    static byte[] answer(byte[] data, int statusWord) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) (statusWord >> 8);
        response[data.length + 1] = (byte) statusWord;
        return response;
    }

    /** PC/SC ATR of a contactless storage card: standard byte, card name, then TCK. */
    static byte[] storageCardAtr(int standard, int cardName) {
        byte[] atr = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F, 0x0C, (byte) 0xA0, 0x00, 0x00, 0x03,
                0x06, (byte) standard, 0x00, (byte) cardName, 0x00, 0x00, 0x00, 0x00, 0x00};
        for (int i = 1; i < atr.length - 1; i++) {
            atr[atr.length - 1] ^= atr[i];
        }
        return atr;
    }
}
