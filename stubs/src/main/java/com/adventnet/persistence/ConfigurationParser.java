// Stand-in for the host product's framework (configuration file parser): a plain working replacement, PostgreSQL only.
package com.adventnet.persistence;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;

public class ConfigurationParser {

    private final Document document;

    public ConfigurationParser(String file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        document = factory.newDocumentBuilder().parse(new File(file));
    }

    public String getConfigurationValue(String name) {
        NodeList nodes = document.getElementsByTagName("configuration");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            if (element.hasAttribute("name") && element.getAttribute("name").equals(name)) {
                return element.hasAttribute("value") ? element.getAttribute("value") : null;
            }
        }
        return null;
    }
}
