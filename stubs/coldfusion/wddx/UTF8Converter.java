// Stands in for the host server's class: the XML character reference of each code from 0 to 255.
package coldfusion.wddx;

public final class UTF8Converter {
    private static final SpecialCharInfo[] ATTR_CHAR_INFO = new SpecialCharInfo[256];

    static {
        for (int i = 0; i < ATTR_CHAR_INFO.length; i++) {
            ATTR_CHAR_INFO[i] = new SpecialCharInfo();
            ATTR_CHAR_INFO[i].encoding = "&#" + i + ";";
        }
    }

    public static SpecialCharInfo[] getAttrCharInfo() {
        return ATTR_CHAR_INFO;
    }
}
