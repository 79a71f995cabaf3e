package app.contactdata;

/**
 * A postal address (postal-address_v2 row), kept in its parts; the formatted text is built from
 * them.
 */
public class PostalAddress extends DataField {
	private String street;
	private String pobox;
	private String neighborhood;
	private String city;
	private String region;
	private String postcode;
	private String country;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPoBox() {
		return pobox;
	}

	public void setPoBox(String pobox) {
		this.pobox = pobox;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return region;
	}

	public void setState(String region) {
		this.region = region;
	}

	public String getZipCode() {
		return postcode;
	}

	public void setZipCode(String postcode) {
		this.postcode = postcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * The non-empty parts, street first and country last, separated by ", ".
	 */
	public String formatAddress() {
		StringBuilder text = new StringBuilder();
		for (String part : new String[] { street, pobox, neighborhood, city, region, postcode, country }) {
			if (part != null && part.trim().length() > 0) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(part.trim());
			}
		}
		return text.toString();
	}

	@Override
	public boolean isEmpty() {
		return formatAddress().length() == 0;
	}

	@Override
	public PostalAddress copy() {
		PostalAddress item = copyTo(new PostalAddress());
		item.street = street;
		item.pobox = pobox;
		item.neighborhood = neighborhood;
		item.city = city;
		item.region = region;
		item.postcode = postcode;
		item.country = country;
		return item;
	}
}
