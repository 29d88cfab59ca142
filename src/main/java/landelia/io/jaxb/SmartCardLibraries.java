package landelia.io.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The configured list of PKCS#11 smart card libraries, stored as XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "library" })
@XmlRootElement(name = "smartCardLibraries")
public class SmartCardLibraries {

    protected List<SmartCardLibrary> library;

    /**
     * Gets the library list. The list is live: changes to it change this object, which is why
     * there is no setter.
     *
     * @return the libraries, never null
     */
    public List<SmartCardLibrary> getLibrary() {
        if (library == null) {
            library = new ArrayList<SmartCardLibrary>();
        }
        return this.library;
    }

}
