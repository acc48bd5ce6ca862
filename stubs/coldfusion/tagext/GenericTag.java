// Stands in for the host server's base class of tags: times a tag run and logs it with its
// attributes.
package coldfusion.tagext;

import coldfusion.log.Logger;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.jsp.tagext.TagSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class GenericTag extends TagSupport {
    private static final Logger tagLog = ServiceFactory.getLoggingService().getLogger("tag");
    private long startTime;

    protected void onTagStart() {
        startTime = System.currentTimeMillis();
    }

    protected String tagNameFromClass() {
        return getClass().getSimpleName().replaceFirst("Tag$", "").toLowerCase(Locale.ROOT);
    }

    protected List<TagAttribute> captureAttributes(List<String> names, List<String> values) {
        List<TagAttribute> attributes = new ArrayList<>();
        for (int i = 0; i < names.size(); i++)
            attributes.add(new TagAttribute(names.get(i), values.get(i)));
        return attributes;
    }

    protected void onTagEnd(List<TagAttribute> attributes) {
        tagLog.info(tagNameFromClass() + " " + attributes + " {Time taken=" + (System.currentTimeMillis() - startTime) + " ms}");
    }

    protected static String convertUpperCase(String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }
}
