// Stand-in for the game's push server, not the server: it listens on UDP port 8888 of this machine and
// answers each registration (a device id) with the next of the messages given as its arguments; with
// none left, it does not answer. Start: java stubs/PushServer.java "message" ...
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class PushServer {

	public static void main(String[] args) throws Exception {
		DatagramSocket udp = new DatagramSocket(8888, InetAddress.getLoopbackAddress());
		System.out.println("listening on 8888");
		DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
		int next = 0;
		while (true) {
			udp.receive(packet);
			System.out.println("register " + new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
			if (next < args.length) {
				byte[] message = args[next++].getBytes("UTF-8");
				udp.send(new DatagramPacket(message, message.length, packet.getSocketAddress()));
			}
		}
	}
}
