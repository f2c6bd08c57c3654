import es.zensavia.transport.util.SocketTransport;

// Sends a message with SocketTransport and prints the reply.
// Usage: java -cp "target/classes:target/dependency/*" examples/Send.java HOST PORT MESSAGE
public class Send {

	public static void main(String[] args) {
		// A missing argument or a non-numeric PORT ends in an uncaught exception.
		String reply = SocketTransport.send(args[0], Integer.parseInt(args[1]), args[2]);
		System.out.println(reply);
	}
}
