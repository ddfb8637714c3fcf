import com.jalvirel.offbeat.OffbeatServer;

// The OffBeat application just starts up a new server.

public class Offbeat {

  /**
   * Entry point; command-line arguments are ignored and only the server is started.
   */
  public static void main(String[] args) {
    new OffbeatServer().start();
  }
}
