package landelia.io.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One PKCS#11 smart card library: a display name, the operating system it is meant for
 * ("Windows", "Linux", "Mac"; matched as the start of the os.name property) and its file path.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "library", propOrder = { "name", "os", "path" })
public class SmartCardLibrary {

    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String os;
    @XmlElement(required = true)
    protected String path;

    public SmartCardLibrary() {
    }

    public SmartCardLibrary(String name, String os, String path) {
        this.name = name;
        this.os = os;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getOs() {
        return os;
    }

    public String getPath() {
        return path;
    }

}
