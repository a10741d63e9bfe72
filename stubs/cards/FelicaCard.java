/*
 * Stand-in for a FeliCa card: PC/SC Get Data answers its IDm.
 */
package cards;

import java.util.Arrays;

public class FelicaCard extends Card {

    private static final byte[] GET_DATA = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};

    private final byte[] _idm;

    public FelicaCard(byte[] idm) {
        super(storageCardAtr(0x11, 0x3B));
        _idm = idm;
    }

    @Override
    public byte[] transmit(byte[] apdu) {
        return Arrays.equals(apdu, GET_DATA) ? answer(_idm, 0x9000) : super.transmit(apdu);
    }
}
