// Stand-in for the Minerva SSM generator, which no registry serves: builds the stsimulator model from a
// WSDL 1.1 (RPC/literal) with a behaviour file of this stand-in's own, or from an XMI file holding such
// behaviours. The format is shown by stubs/example/calc.ssm.xml and stubs/example/calc.xmi.
package hu.soft4d.minerva.ssm;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stsimulator.sts.InteractionVariable;
import stsimulator.sts.Message;
import stsimulator.sts.MessageKind;
import stsimulator.sts.Operation;
import stsimulator.sts.OperationKind;
import stsimulator.sts.Port;
import stsimulator.sts.Service;
import stsimulator.sts.SymbolicTransitionSystem;
import stsimulator.types.ComplexType;
import stsimulator.types.Enumeration;
import stsimulator.types.ST_Boolean;
import stsimulator.types.ST_Double;
import stsimulator.types.ST_Int;
import stsimulator.types.ST_PosDouble;
import stsimulator.types.ST_PosInt;
import stsimulator.types.ST_PseudoPosDouble;
import stsimulator.types.ST_String;
import stsimulator.types.Type;

/** Generates the SSM of one port of a web service. */
public class SSMFactory {

	/** the generated model */
	private final SymbolicTransitionSystem ssm;
	/** the WSDL's target namespace */
	private final String namespace;
	/** where the WSDL is */
	private final String wsdlUri;
	/** the WSDL's definitions element */
	private final Element wsdl;

	/**
	 * @param service
	 *            the service's name, or blank for the first
	 * @param port
	 *            the port's name, or blank for the first
	 */
	public static SSMFactory getFactoryFromWSDL(String wsdlUrl, String ssmUrl, String service, String port) throws Exception {
		return new SSMFactory(wsdlUrl, service, port, parse(ssmUrl));
	}

	/** Takes the element named ssmName from the XMI file; its wsdl attribute is relative to that file. */
	public static SSMFactory getFactoryFromUML(String xmiFile, String ssmName) throws Exception {
		URI xmi = new File(xmiFile).toURI();
		for (Element element : elements(parse(xmi.toString()), "*"))
			if (element.getAttribute("name").equals(ssmName))
				return new SSMFactory(xmi.resolve(element.getAttribute("wsdl")).toString(), "", "", element);
		throw new Exception("No state machine " + ssmName + " in " + xmiFile);
	}

	private SSMFactory(String wsdlUri, String serviceName, String portName, Element behaviour) throws Exception {
		this.wsdlUri = wsdlUri;
		wsdl = parse(wsdlUri);
		namespace = wsdl.getAttribute("targetNamespace");
		ssm = new SymbolicTransitionSystem(behaviour.getAttribute("initial"));
		Element serviceElement = find(wsdl, "service", serviceName);
		Element portElement = find(serviceElement, "port", portName);
		Service service = new Service(serviceElement.getAttribute("name"));
		Port port = new Port(portElement.getAttribute("name"));
		service.getPorts().add(port);
		ssm.getServices().add(service);
		Element binding = find(wsdl, "binding", localName(portElement.getAttribute("binding")));
		for (Element op : elements(find(wsdl, "portType", localName(binding.getAttribute("type"))), "operation")) {
			List<Element> output = elements(op, "output");
			Operation operation = new Operation(op.getAttribute("name"), output.isEmpty() ? OperationKind.ONEWAY : OperationKind.REQUESTRESPONSE);
			addMessage(operation.getName(), MessageKind.INPUT, operation, port, elements(op, "input").get(0));
			if (!output.isEmpty())
				addMessage(operation.getName() + "Response", MessageKind.OUTPUT, operation, port, output.get(0));
		}
		for (Element variable : elements(behaviour, "variable"))
			ssm.addVariable(variable.getAttribute("name"), type(variable.getAttribute("type")), variable.getAttribute("init"));
		for (Element sw : elements(behaviour, "switch"))
			ssm.addSwitch(sw.getAttribute("from"), sw.getAttribute("to"), sw.getAttribute("message"), sw.getAttribute("guard"), sw.getAttribute("update"));
	}

	/** Adds a message with a variable for each part of the WSDL message that input or output names. */
	private void addMessage(String name, MessageKind kind, Operation operation, Port port, Element inputOrOutput) throws Exception {
		ArrayList<InteractionVariable> variables = new ArrayList<>();
		for (Element part : elements(find(wsdl, "message", localName(inputOrOutput.getAttribute("message"))), "part"))
			variables.add(new InteractionVariable(part.getAttribute("name"), type(part.getAttribute("type"))));
		ssm.getMessages().add(new Message(name, kind, operation, port, variables));
	}

	/** @return the type of an XML Schema type name, of a type of the WSDL, or of a behaviour file's variable */
	private Type type(String name) throws Exception {
		String local = localName(name);
		switch (local) {
		case "int": case "integer": case "long": case "short":
			return new ST_Int();
		case "nonNegativeInteger": case "unsignedInt": case "positiveInteger": case "posint":
			return new ST_PosInt();
		case "double": case "float": case "decimal":
			return new ST_Double();
		case "posdouble":
			return new ST_PosDouble();
		case "pseudoposdouble":
			return new ST_PseudoPosDouble();
		case "boolean":
			return new ST_Boolean();
		case "string":
			return new ST_String();
		}
		for (Element simpleType : elements(wsdl, "simpleType"))
			if (simpleType.getAttribute("name").equals(local)) {
				ArrayList<String> values = new ArrayList<>();
				for (Element value : elements(simpleType, "enumeration"))
					values.add(value.getAttribute("value"));
				if (!values.isEmpty())
					return new Enumeration(local, values);
			}
		for (Element complexType : elements(wsdl, "complexType"))
			if (complexType.getAttribute("name").equals(local)) {
				List<Element> fields = elements(complexType, "element");
				Object[][] pairs = new Object[fields.size()][];
				for (int i = 0; i < pairs.length; i++)
					pairs[i] = new Object[] { fields.get(i).getAttribute("name"), type(fields.get(i).getAttribute("type")) };
				return new ComplexType(local, pairs);
			}
		throw new Exception("Unsupported type " + name + " in " + wsdlUri);
	}

	/** @return the first element of that tag below parent with that name, or the first at all when name is blank */
	private Element find(Element parent, String tag, String name) throws Exception {
		for (Element element : elements(parent, tag))
			if (name.isBlank() || element.getAttribute("name").equals(name))
				return element;
		throw new Exception("No " + tag + " " + name + " in " + wsdlUri);
	}

	private static List<Element> elements(Element parent, String tag) {
		NodeList list = parent.getElementsByTagNameNS("*", tag);
		ArrayList<Element> elements = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++)
			elements.add((Element) list.item(i));
		return elements;
	}

	private static String localName(String qualifiedName) {
		return qualifiedName.substring(qualifiedName.indexOf(':') + 1);
	}

	private static Element parse(String uri) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(uri).getDocumentElement();
	}

	public SymbolicTransitionSystem getSSM() {
		return ssm;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getWsdlUri() {
		return wsdlUri;
	}
}
