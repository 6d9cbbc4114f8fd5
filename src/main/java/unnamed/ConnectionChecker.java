package unnamed;

import javax.microedition.io.HttpConnection;

public final class ConnectionChecker extends Thread {
  private static volatile boolean done = false;
  private static boolean started = false;
  private static boolean useProxy = true;
  private boolean viaProxy;

  private ConnectionChecker( boolean viaProxy ) {
    this.viaProxy = viaProxy;
  }

  // Runs the check if needed and returns whether the proxy connection answered first
  public static boolean useProxy() {
    // Blocks the caller for up to a minute the first time.
    if( !done ) check();
    return useProxy;
  }

  public static boolean check() {
    if( !done && !started ) {
      started = true;
      new ConnectionChecker( true ).start();
      // The proxy attempt gets a half-second head start before the direct one.
      try { Thread.sleep( 500 ); } catch( Exception ee ) {};
      new ConnectionChecker( false ).start();
      for( int i = 0; i < 1200 && !done; i++ ) try { Thread.sleep( 50 ); if( done ) break; } catch( Exception ee ) { }; // 1200 x 50 = 60 seconds max
    }
    return done;
  }

  public final void run() {
    HttpConnection c = null;
    try {
      c = Packet.openConnection( Config.url, viaProxy );
      c.getResponseCode();
      // The first thread to answer decides the result; a later one leaves it unchanged.
      if( !done ) {
        // True means the proxy connection answered first; if neither answers, useProxy keeps its
        // default of true.
        useProxy = viaProxy;
        done = true;
      }
    } catch( Exception e ) {
    } finally { if( c != null ) try { c.close(); } catch( Exception e ) { }; }
  }
}
