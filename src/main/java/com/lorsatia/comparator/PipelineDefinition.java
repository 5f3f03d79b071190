package com.lorsatia.comparator;

import com.lorsatia.api.CodedException;
import com.lorsatia.core.KeyedValue;
import com.lorsatia.xml.EntityResolverConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A pipeline definition file, which configures a {@link NodeDiffEngine}:
 * <pre>
 * &lt;pipeline key="xhtml" label="XHTML" descriptor=".xhtml" enabled="true"&gt;
 *   &lt;parameter name="..." type="boolean|string" value="..." note="..."/&gt;
 *   &lt;input class="an XMLFilter class"/&gt; &lt;input href="a stylesheet, relative to the file"/&gt;
 *   &lt;output class="an XMLFilterImpl class"/&gt; &lt;output href="..."/&gt;
 * &lt;/pipeline&gt;
 * </pre>
 * A boolean parameter is a feature of the comparator, a string parameter a parameter of every stylesheet stage.
 */
public class PipelineDefinition {

  private final String key;
  private final String label;
  private final String descriptor;
  private final boolean enabled;
  private final List<KeyedValue<?>> parameters = new ArrayList<KeyedValue<?>>();
  private final List<Object> inputs = new ArrayList<Object>();
  private final List<Object> outputs = new ArrayList<Object>();

  /**
   * @param registered true for a definition offered in the registry, which then must have a key, a label and
   *                   a descriptor: the name suffix of the files the pipeline is for, such as ".xhtml"
   */
  public PipelineDefinition(InputSource source, EntityResolverConfig resolver, boolean registered)
      throws ConfigurationException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, getLocalName returns null and the root test below would
      // always fail.
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(resolver);
      Element root = builder.parse(source).getDocumentElement();
      // Only the local name is checked, so a root named pipeline passes in any namespace. The
      // message is the name that was found.
      if (!"pipeline".equals(root.getLocalName())) {
        throw new ConfigurationException(root.getLocalName(), null);
      }
      key = attribute(root, "key");
      label = attribute(root, "label");
      descriptor = attribute(root, "descriptor");
      // Only the exact text "false" disables the pipeline; a missing attribute or any other value,
      // "FALSE" included, leaves it enabled.
      enabled = !"false".equals(attribute(root, "enabled"));
      // An unregistered definition may leave key, label and descriptor null.
      if (registered && (key == null || label == null || descriptor == null)) {
        throw new ConfigurationException(source.getSystemId(), null);
      }
      // Only child elements are read, and unknown names are skipped. Stages keep the order they
      // have in the file.
      for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (node instanceof Element) {
          Element element = (Element) node;
          String name = element.getLocalName();
          if ("parameter".equals(name)) {
            String value = attribute(element, "value");
            // Only type "boolean" makes a feature; any other type, or none, makes a string
            // parameter. Boolean.valueOf gives true only for "true" in any case, so a missing
            // value gives false.
            parameters.add("boolean".equals(attribute(element, "type"))
                ? new KeyedValue<Boolean>(attribute(element, "name"), Boolean.valueOf(value), attribute(element, "note"))
                : new KeyedValue<String>(attribute(element, "name"), value, attribute(element, "note")));
          } else if ("input".equals(name) || "output".equals(name)) {
            String href = attribute(element, "href");
            // href wins over class. A relative href is resolved against the file's system id;
            // without a system id it must be absolute. With neither attribute, Class.forName gets
            // null and the failure is wrapped below.
            Object stage = href != null ? (source.getSystemId() == null ? new URL(href) : new URL(new URL(source.getSystemId()), href))
                : Class.forName(attribute(element, "class"), true, PipelineDefinition.class.getClassLoader());
            ("input".equals(name) ? inputs : outputs).add(stage);
          }
        }
      }
    } catch (ConfigurationException e) {
      // Rethrown as it is, so it is not wrapped a second time.
      throw e;
    } catch (Exception e) {
      throw new ConfigurationException(e.getMessage(), e);
    }
  }

  private static String attribute(Element element, String name) {
    // A missing attribute gives null, so callers can tell absent from present.
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }

  public String getKey() {
    return key;
  }

  public String getLabel() {
    return label;
  }

  public String getDescriptor() {
    return descriptor;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public List<KeyedValue<?>> getParameters() {
    return parameters;
  }

  /**
   * @param features values of the boolean parameters, by name; a missing one keeps its default
   * @param values values of the string parameters, by name; a missing one keeps its default
   */
  public NodeDiffEngine createEngine(Map<String, Boolean> features, Map<String, String> values)
      throws ConfigurationException {
    return configure(new NodeDiffEngine(), features, values);
  }

  protected <E extends NodeDiffEngine> E configure(E engine, Map<String, Boolean> features, Map<String, String> values)
      throws ConfigurationException {
    // Each engine gets the definition's stages; filters added later with applyFilter change only
    // that engine.
    engine.setInputFilters(inputs);
    engine.setOutputFilters(outputs);
    for (KeyedValue<?> parameter : parameters) {
      String name = parameter.getKey();
      if (parameter.getValue() instanceof Boolean) {
        // Only names present in the map override; the value in the definition is the default.
        Boolean value = features != null && features.containsKey(name) ? features.get(name) : (Boolean) parameter.getValue();
        try {
          engine.setFeature(name, value.booleanValue());
        } catch (CodedException e) {
          throw new ConfigurationException(e.getMessage(), e);
        }
      } else {
        engine.setParameter(name, values != null && values.containsKey(name) ? values.get(name) : (String) parameter.getValue());
      }
    }
    return engine;
  }
}
