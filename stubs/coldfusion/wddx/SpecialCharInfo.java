// Stands in for the host server's class: how one character is written in XML.
package coldfusion.wddx;

public class SpecialCharInfo {
    public String encoding;
}
