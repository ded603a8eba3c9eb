/*
 * Turns instantiated messages of a symbolic transition system into SOAP requests and sends them
 * through a JAX-WS Dispatch. For request-response calls it maps the reply body back into an
 * instantiated output message. Outgoing values are rendered per interaction variable, recursively
 * for complex types, then wrapped in an envelope whose operation element uses the configured
 * namespace. Incoming values are read by position from the first body element and parsed according
 * to the output message's variable types. Call failures, missing data and complex types of the
 * wrong size are logged and passed to the main frame.
 */
package quaretec;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.WebServiceException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stsimulator.sts.InstantiatedMessage;
import stsimulator.sts.InteractionVariable;
import stsimulator.sts.Message;
import stsimulator.sts.MessageKind;
import stsimulator.sts.Operation;
import stsimulator.sts.Port;
import stsimulator.sts.SymbolicTransitionSystem;
import stsimulator.sts.Valuation;
import stsimulator.types.ComplexType;
import stsimulator.types.ComplexTypeInstance;
import stsimulator.types.Enumeration;
import stsimulator.types.EnumerationInstance;
import stsimulator.types.ST_Boolean;
import stsimulator.types.ST_BooleanInstance;
import stsimulator.types.ST_Double;
import stsimulator.types.ST_DoubleInstance;
import stsimulator.types.ST_Int;
import stsimulator.types.ST_IntInstance;
import stsimulator.types.ST_PosDouble;
import stsimulator.types.ST_PosDoubleInstance;
import stsimulator.types.ST_PosInt;
import stsimulator.types.ST_PosIntInstance;
import stsimulator.types.ST_PseudoPosDouble;
import stsimulator.types.ST_PseudoPosDoubleInstance;
import stsimulator.types.ST_String;
import stsimulator.types.ST_StringInstance;
import stsimulator.types.Type;
import stsimulator.types.TypeInstance;

public class TestEventDispatcher {

	/**
	 * Prefix bound to namespaceURI in every envelope; only the operation element carries it,
	 * parameter elements are written without a prefix.
	 */
	private static String namespacePrefix = "quaretec";
	
	private SymbolicTransitionSystem sts;
	private String namespaceURI;
	private Dispatch<SOAPMessage> myDispatcher;
	private Logger logger;
	private MainFrame mf;
	
	/**
	 * Stores the collaborators. The STS is searched for the output message of an operation, and
	 * the main frame receives the text of each failure reported here.
	 */
	public TestEventDispatcher(SymbolicTransitionSystem sts,Dispatch<SOAPMessage> myDispatcher, String namespaceURI, Logger logger, MainFrame mainFrame) {
		this.sts = sts;
		this.logger = logger;
		this.myDispatcher = myDispatcher;
		this.namespaceURI = namespaceURI;
		this.mf = mainFrame;
	}

	/**
	 * Sends the request without waiting for a reply; a WebServiceException is logged and handed to
	 * the main frame instead of being rethrown.
	 */
	void invokeOneWay(InstantiatedMessage im){
		
		SOAPMessage message = InstantiatedMessage2SOAPMessage(im);
		
		// Boolean.valueOf gives false for a missing property, so the request is logged only when
		// DEBUGMODE is set to "true", ignoring case.
		if (Boolean.valueOf(Quaretec.props.getProperty("DEBUGMODE")))
			logger.info("Invoking OneWay SOAP request " + SOAPMessageToString(message));

		try {
			myDispatcher.invokeOneWay(message);
		}
		catch (WebServiceException exception){
			logger.severe("Could not invoke OneWay SOAP request: " + exception.getMessage());
			mf.externalExceptionThrown(exception.getMessage());
		}
		
	}
	
	/**
	 * Sends the request and waits for the reply, returning the matching output message with its
	 * values, or null when the call, the body or any value fails.
	 */
	InstantiatedMessage invokeSync(InstantiatedMessage im){
	
		SOAPMessage message = InstantiatedMessage2SOAPMessage(im);
		
		if (Boolean.valueOf(Quaretec.props.getProperty("DEBUGMODE")))
			logger.info("Invoking RequestResponse SOAP request " + SOAPMessageToString(message));

		SOAPMessage response = null;
		try {
			response = myDispatcher.invoke(message);
		}
		catch (WebServiceException exception){
			logger.severe("Could not invoke RequestResponse SOAP request: " + exception.getMessage());
			mf.externalExceptionThrown(exception.getMessage());
			// There is no response to check, which ends the run.
			return null;
		}
		
		if (Boolean.valueOf(Quaretec.props.getProperty("DEBUGMODE")))
			logger.info("Received SOAP response: " + SOAPMessageToString(response));

		SOAPBody body = null;
		try {
			body = response.getSOAPBody();
		} catch (SOAPException ex) {
			System.out.println("EXCEPTION POINT 4 !!!!!!!!!!!!!!!!!");
			ex.printStackTrace();
			return null;
		}
		// The first child element of the body is taken as the response wrapper; its child nodes
		// hold the return values.
		Node methodNode = body.getChildElements().next();
		
		Operation op = im.getMessage().getOperation();
		
		Message returnMessage = null;
		// The reply is matched to the OUTPUT message of the same operation as the request; if none
		// exists the stack trace is printed and the process exits.
		try {
			returnMessage = this.findSTSMessage(MessageKind.OUTPUT,op);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(0);
		}
		
		ArrayList<InteractionVariable> returnType = returnMessage.getType();
		
		NodeList parameterNode = methodNode.getChildNodes();
				
		Valuation returnValuation = new Valuation();
		// Values are read by position: the i-th variable of the return message takes the i-th
		// child node, so text nodes between elements shift the positions. Past the last child,
		// item returns null, which instanceFromNodeList reports.
		int i = 0;
		for (InteractionVariable var : returnType){
			TypeInstance tin = instanceFromNodeList(var.getType(),parameterNode.item(i++));
			if (tin == null) return null;
			returnValuation.addSingleValuation(var.getName(), tin);
		}
		
		return new InstantiatedMessage(returnMessage,returnValuation);
	}
	
	/**
	 * Renders one value as XML text without an enclosing element; the caller adds it. Fields are
	 * name and type pairs, and the value array is read in the same order. For fields x and y the
	 * result is "<x>", the rendering of the first value, "</x><y>", the rendering of the second
	 * value, "</y>".
	 */
	private static String instanceAsSOAPSequence(Type type, TypeInstance instance){
		StringBuffer result = new StringBuffer();
		
		//If complex type, describe inner structure
		if (type instanceof ComplexType){
			ComplexType cti = (ComplexType) type;
			Object[][] fields = cti.getFields();
			Object[] values = (Object[]) instance.getValue();
			for (int i = 0; i < fields.length; i++){
				result.append('<' + (String) fields[i][0] + '>');
				result.append(instanceAsSOAPSequence((Type) fields[i][1], (TypeInstance) values[i]));
				result.append("</" + (String) fields[i][0] + '>');
			}
		} else { //For simple types, just dump the value to a string
			// An enumeration contributes its value string, every other simple type its toString
			// text, both escaped.
			result.append(escapeXml(type instanceof Enumeration ? (String) ((EnumerationInstance) instance).getValue() : instance.toString()));
		}
		
		return result.toString();
	}
	
	//Escapes XML markup characters in element text
	private static String escapeXml(String text){
		if (text == null)
			return null;
		// The ampersand is replaced first so that the entities added by the later replacements are
		// not escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they
		// are, which is enough for element text. A null input comes back as null.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Writes one element per interaction variable, in the order of the message type, with the
	 * value looked up by the variable's name in the valuation.
	 */
	private SOAPMessage InstantiatedMessage2SOAPMessage(InstantiatedMessage im) {
		String inputMessage = im.getMessage().getName();
		ArrayList<InteractionVariable> type = im.getMessage().getType();
		Hashtable<String, TypeInstance> valuationTable = im.getValuation().getValuationTable();

		StringBuffer paramString = new StringBuffer();
		for (InteractionVariable iv : type){ //Loop over all parameters
			paramString.append('<' + iv.getName() + '>');
			paramString.append(instanceAsSOAPSequence(iv.getType(),valuationTable.get(iv.getName())));
			paramString.append("</" + iv.getName() + '>');
		}
		
		return assembleSOAPMessage(inputMessage,paramString.toString());
	}
	
	/**
	 * Parameters are inserted as they are, so they must already be escaped XML. If building fails,
	 * the stack trace is printed and the message is returned as far as it was built, null if
	 * creation itself failed.
	 */
	private SOAPMessage assembleSOAPMessage(String opname, String parameters){
		String request = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:" + 
				namespacePrefix +"=\"" + this.namespaceURI + "\"" + "><soapenv:Body><"  + namespacePrefix + ":" +
				opname + ">" + parameters + "</" + namespacePrefix + ":" + opname + "></soapenv:Body></soapenv:Envelope>";
		
		SOAPMessage message = null;
		try {
				MessageFactory factory = MessageFactory.newInstance(); 
				message = factory.createMessage();       
                // The string is parsed as the SOAP part content, and saveChanges then updates the
                // message from it before it is sent.
                message.getSOAPPart().setContent(new StreamSource(new StringReader(request)));

                // save changes to the message
                message.saveChanges();
		} catch (SOAPException e) {
			System.out.println("------------ EXCEPTION assembleSOAPMessage ------------");
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Serialises the SOAP part for logging; null is returned when its content cannot be read.
	 */
	private static String SOAPMessageToString(SOAPMessage response){
		String xmlString = null;
		try {
			Source result = response.getSOAPPart().getContent();
			xmlString = sourceToXMLString(result);
		} catch (SOAPException e) {
			System.out.println("------------ EXCEPTION SOAPMessageToString ------------");
			e.printStackTrace();
		}
		return xmlString;
	}

	/**
	 * Uses an identity transformer to write the source as XML without a declaration. The bytes are
	 * turned into text with the platform default charset, and null is returned when the transform
	 * fails.
	 */
	private static String sourceToXMLString(Source result){
			String xmlResult = null;
	        try {
	  
	          TransformerFactory factory = TransformerFactory.newInstance();
	  
	          Transformer transformer = factory.newTransformer();
	          
	          transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	          transformer.setOutputProperty(OutputKeys.METHOD, "xml");
	          
	          OutputStream out = new ByteArrayOutputStream();
	  
	          StreamResult streamResult = new StreamResult();
	          
	          streamResult.setOutputStream(out);
	  
	          // transform result to OutputStream
	  
	          transformer.transform(result, streamResult);
	          
	          xmlResult = streamResult.getOutputStream().toString();
	  
	        } catch (TransformerException e) {
	          e.printStackTrace();
	        }   
	        return xmlResult;
	      }
	
	//Methods to retrieve STS messages
	private Message findSTSMessage(MessageKind kind, Operation op) throws Exception{
		HashSet<Message> messages = sts.getMessages();
		for (Message m : messages){
			if (
					!(m.getKind() == MessageKind.UNOBSERVABLE) &&
					m.getKind() == kind && 
					m.getOperation().equals(op)){
				return m;
			}
		}
		throw new Exception("Cannot find the STS message belonging to the SOAP response!");
	}
	
	/**
	 * Same search as the overload above, additionally requiring the message name and port to
	 * match.
	 */
	private Message findSTSMessage(String messageName, MessageKind kind, Operation op, Port port) throws Exception{
		HashSet<Message> messages = sts.getMessages();
		for (Message m : messages){
			if (
					!(m.getKind() == MessageKind.UNOBSERVABLE) &&
					m.getName().equals(messageName) &&
					m.getKind() == kind && 
					m.getOperation().equals(op) &&
					m.getPort().equals(port)
				){
				return m;
			}
		}
		throw new Exception("Cannot find the STS message belonging to the SOAP response!");
	}
	
	/**
	 * Builds a typed instance from the text of one node. The instanceof checks run one after
	 * another, so a type matching several gets the last match, and a type matching none gives
	 * null. Number parse errors propagate as NumberFormatException, and parseBoolean yields false
	 * for any text other than "true", ignoring case.
	 */
	private TypeInstance instanceFromNodeList(Type type, Node node){
		
		// A missing node is reported to the user and the log, and null is returned.
		if (node == null){
			logger.severe("SOAP response does not contain data for type: " + type);
			mf.externalExceptionThrown("SOAP response does not contain data for type:\n" + type);
			return null;
		}
		
		Object o = null;
				
		if (type instanceof ST_Boolean) o = new ST_BooleanInstance(Boolean.parseBoolean(node.getTextContent()));
		if (type instanceof ST_Double) o = new ST_DoubleInstance(Double.parseDouble(node.getTextContent()));
		if (type instanceof ST_Int) o = new ST_IntInstance(Integer.parseInt(node.getTextContent()));
		if (type instanceof ST_PosDouble) o = new ST_PosDoubleInstance(Double.parseDouble(node.getTextContent()));
		if (type instanceof ST_PosInt) o = new ST_PosIntInstance(Integer.parseInt(node.getTextContent()));
		if (type instanceof ST_PseudoPosDouble) o = new ST_PseudoPosDoubleInstance(Double.parseDouble(node.getTextContent()));
		if (type instanceof ST_String) o = new ST_StringInstance(node.getTextContent());
		if (type instanceof Enumeration) o = new EnumerationInstance((Enumeration) type,node.getTextContent());
		
		if (type instanceof ComplexType){
			ComplexType ctype = (ComplexType) type;
			Object[][] fields = ctype.getFields();
			Object[] fieldvalues = new Object[fields.length];
			NodeList childNodes = node.getChildNodes();

			// Fields are read by position from the child nodes, so the count must match exactly.
			// Text nodes between elements count too. After the mismatch is reported, null is
			// returned.
			if (childNodes.getLength() != fields.length){
				logger.severe("SOAP response contains complex type with wrong number of elements, must match: " + ctype);
				mf.externalExceptionThrown("Wrong number of complex type elements in SOAP response, must match:\n" + ctype);
				return null;
			}				
			
			// Each field is parsed recursively from the child node at the same position; the first
			// field that yields null makes the whole complex value null.
			for (int i = 0; i < fields.length; i++)
				if ((fieldvalues[i] = instanceFromNodeList((Type) fields[i][1], childNodes.item(i))) == null) return null;
			o = new ComplexTypeInstance(fieldvalues);
		}				
			 
		return (TypeInstance) o;
	}

}
