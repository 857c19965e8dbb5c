package unnamed;

public class Endpoint {

	 public String text;
	 public String from;
	 public String type;

	 public void setFrom(String from) {
		 // Keeps only the part before the first '/', so "user@host/res" gives "user@host".
		 if (from.indexOf('/') > 0) {
				this.from = from.substring(0, from.indexOf('/'));
			} else {
				this.from = from;
			}
	 }

}
