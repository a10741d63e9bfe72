/*
 * Stand-in for a Mifare Ultralight card, one the app doesn't support: it gives its ATR only.
 */
package cards;

public class UltralightCard extends Card {

    public UltralightCard() {
        super(storageCardAtr(0x03, 0x03));
    }
}
