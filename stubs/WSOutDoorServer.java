// Stand-in for the WS_OutDoor SOAP server. java stubs/WSOutDoorServer.java PORT
// serves HTTPS on localhost:PORT (0: a free one) with stubs/localhost.p12.
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.*;
import org.w3c.dom.*;

public class WSOutDoorServer {

    // Token -> session id
    private static final Map<String, String> sessions = new HashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("javax.net.ssl.keyStore", "stubs/localhost.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/WS_OUTDOOR_WEB/awws/WS_OutDoor.awws", WSOutDoorServer::handle);
        server.start();
        System.out.println("Listening on port " + server.getAddress().getPort());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String function = "", session = null, answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            XPath xpath = XPathFactory.newInstance().newXPath();
            Node call = (Node) xpath.evaluate("//*[local-name()='Body']/*", request, XPathConstants.NODE);
            NodeList list = (NodeList) xpath.evaluate("*", call, XPathConstants.NODESET);
            TreeMap<String, String> params = new TreeMap<>();
            for (int i = 0; i < list.getLength(); i++) {
                params.put(list.item(i).getLocalName(), list.item(i).getTextContent());
            }
            function = call.getLocalName();
            if (function.equals("GEN_Register")) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("WSOutDoor-Key-16".getBytes("UTF-8"), "AES"));
                SimpleDateFormat slot = new SimpleDateFormat("'Bienvenue chez CONTOSO le 'yyyyMMdd - HHmm");
                slot.setTimeZone(TimeZone.getTimeZone("UTC"));
                // This ten-minute UTC slot, or the last one within a minute
                long late = System.currentTimeMillis() - slot.parse(new String(cipher.doFinal(Base64.getDecoder().decode(params.get("sIdentifiant"))), "UTF-8")).getTime();
                if (late < 0 || late > 660000) {
                    throw new IllegalArgumentException("unknown identifier");
                }
                answer = UUID.randomUUID().toString();
                sessions.put(answer, session = UUID.randomUUID().toString());
            }
            else {
                session = sessions.get(params.remove("sJeton"));
                if (session == null || !session.equals(xpath.evaluate("//*[local-name()='Header']", request).trim())) {
                    throw new IllegalArgumentException("unknown token or session");
                }
                String text = params.toString();
                answer = function + "(" + text.substring(1, text.length() - 1) + ")";
            }
        }
        catch (Exception e) {
            session = null;
            answer = e.toString();
        }
        answer = answer.replace("&", "&amp;").replace("<", "&lt;");
        String body = session == null ? "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + answer + "</faultstring></soap:Fault>"
                : "<n:" + function + "Response xmlns:n=\"urn:WS_OutDoor\"><return>" + answer + "</return></n:" + function + "Response>";
        byte[] reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Header>"
                + (session == null ? "" : "<n:Session xmlns:n=\"urn:WS_OutDoor\">" + session + "</n:Session>")
                + "</soap:Header><soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(session == null ? 500 : 200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }
}
