/*
 * Holds a postal address as seven separate text parts with plain accessors; the formatted text is
 * rebuilt from them on each call, emptiness follows from that text, and copy carries every part
 * with the common fields.
 */
package app.contactdata;

/**
 * A postal address (postal-address_v2 row), kept in its parts; the formatted text is built from
 * them.
 */
public class PostalAddress extends DataField {
	private String street;
	private String poBox;
	private String neighborhood;
	private String city;
	private String state;
	private String zipCode;
	private String country;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getPoBox() {
		return poBox;
	}

	public void setPoBox(String poBox) {
		this.poBox = poBox;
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
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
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
		// Null or blank parts are dropped and the rest trimmed, so street "Main St 1", city "
		// Springfield " and all else null give "Main St 1, Springfield".
		return join(street, poBox, neighborhood, city, state, zipCode, country);
	}

	@Override
	public boolean isEmpty() {
		// A whitespace-only part counts as missing, so an address made only of blanks is empty.
		return formatAddress().length() == 0;
	}

	@Override
	public PostalAddress copy() {
		PostalAddress item = copyTo(new PostalAddress());
		item.street = street;
		item.poBox = poBox;
		item.neighborhood = neighborhood;
		item.city = city;
		item.state = state;
		item.zipCode = zipCode;
		item.country = country;
		return item;
	}
}
