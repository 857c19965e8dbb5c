package unnamed;

public class Endpoint {

	 public String jid;
	 public String host;
	 public String resource;

	 public void setHost(String host) {
		 // Keeps only the part before the first '/', so "host/res" gives "host".
		 if (host.indexOf('/') > 0) {
				this.host = host.substring(0, host.indexOf('/'));
			} else {
				this.host = host;
			}
	 }

}
