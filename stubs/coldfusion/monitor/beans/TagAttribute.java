// Stands in for the host server's monitoring class: one attribute of a tag run.
package coldfusion.monitor.beans;

public record TagAttribute(String name, Object value) {
}
