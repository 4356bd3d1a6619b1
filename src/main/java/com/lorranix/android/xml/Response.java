package com.lorranix.android.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Top-level server response. Every child is optional, so one class covers every reply type, and a
 * given reply usually fills only a few fields. Unknown elements are skipped.
 */
@Root(strict = false)
public class Response implements Serializable {
	private static final long serialVersionUID = 3905699901186731398L;
	@Attribute(name = "schemaLocation", required = false)
	protected String schemaLocation;
	/**
	 * When present, this carries the server's error; it can sit beside other data.
	 */
	@Element(name = "error", required = false)
	protected Error error;
	@Element(name = "message", required = false)
	protected String message;
	@Element(name = "mainMenu", required = false)
	protected MainMenu mainMenu;
	@Element(name = "refineSettings", required = false)
	protected RefineSettings refineSettings;
	@Element(name = "authentication", required = false)
	protected Authenticate authenticate;
	@Element(name = "properties", required = false)
	protected Properties properties;
	/**
	 * The properties element holds a list and the property element holds a single item; both can
	 * be parsed into the same response.
	 */
	@Element(name = "property", required = false)
	protected Property property;
	@Element(name = "locations", required = false)
	protected Locations locations;
	@Element(name = "guid", required = false)
	protected String guid;
	@Element(name = "officeagentRefines", required = false)
	private OfficeagentRefines officeagentRefines;
	@Element(name = "appConfig", required = false)
	protected AppConfig appConfig;
	@Element(name = "webView", required = false)
	protected WebView webView;
	@Element(name = "advertisement", required = false)
	protected Advertisement advertisement;
	@Element(name = "agents", required = false)
	protected AgentsList agents;
	@Element(name = "saved", required = false)
	protected SavedData saveddata;
	@Element(name = "email", required = false)
	protected Email email;
	@Element(name = "SMSMessage", required = false)
	protected SMSMessage smsMessage;
	@Element(name = "offices", required = false)
	protected OfficeList offices;
	/**
	 * Field named address holds the addresses element and addr holds a single address element; the
	 * accessors are getAddresses and getAddr.
	 */
	@Element(name = "addresses", required = false)
	protected Addresses address;
	@Element(name = "address", required = false)
	protected Address addr;
	/**
	 * Stored as HomeBrandInfo, while getBrinfo returns it as BrandingInfo.
	 */
	@Element(name = "brandingInfo", required = false)
	protected HomeBrandInfo brinfo;
	@Element(name = "dialog", required = false)
	protected ActionDialog dialog;
	/**
	 * Not mapped from XML; only set through setDataType.
	 */
	protected String dataType;
	@Element(name = "share", required = false)
	protected Share share;

	/**
	 * @return the addr
	 */
	public Address getAddr() {
		return addr;
	}

	/**
	 * @return the addresses
	 */
	public Addresses getAddresses() {
		return address;
	}

	/**
	 * @return the advertisement
	 */
	public Advertisement getAdvertisement() {
		return advertisement;
	}

	/**
	 * @return the agents
	 */
	public AgentsList getAgents() {
		return agents;
	}

	/**
	 * @return the appConfig, or a new default one when none was received
	 */
	public AppConfig getAppConfig() {
		// Returns a fresh default AppConfig rather than null when no appConfig element was
		// received. The new object is not stored, so each call returns a different instance, and
		// changes made to it are lost.
		if (appConfig == null)
			return new AppConfig();
		return appConfig;
	}

	/**
	 * @return the authenticate
	 */
	public Authenticate getAuthenticate() {
		return authenticate;
	}

	/**
	 * @return the brinfo
	 */
	public BrandingInfo getBrinfo() {
		return brinfo;
	}

	/**
	 * @return the dataType
	 */
	public String getDataType() {
		return dataType;
	}

	/**
	 * @return the dialog
	 */
	public ActionDialog getDialog() {
		return dialog;
	}

	/**
	 * @return the email
	 */
	public Email getEmail() {
		return email;
	}

	/**
	 * @return the error
	 */
	public Error getError() {
		return error;
	}

	/**
	 * @return the guid
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 * @return the locations
	 */
	public Locations getLocations() {
		return locations;
	}

	/**
	 * @return the mainMenu
	 */
	public MainMenu getMainMenu() {
		return mainMenu;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @return the officeagentRefines
	 */
	public OfficeagentRefines getOfficeagentRefines() {
		return officeagentRefines;
	}

	/**
	 * @return the offices
	 */
	public OfficeList getOffices() {
		return offices;
	}

	/**
	 * @return the properties
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @return the property
	 */
	public Property getProperty() {
		return property;
	}

	/**
	 * @return the refineSettings
	 */
	public RefineSettings getRefineSettings() {
		return refineSettings;
	}

	/**
	 * @return the saveddata
	 */
	public SavedData getSaveddata() {
		return saveddata;
	}

	/**
	 * @return the schemaLocation
	 */
	public String getSchemaLocation() {
		return schemaLocation;
	}

	/**
	 * @return the share
	 */
	public Share getShare() {
		return share;
	}

	/**
	 * @return the smsMessage
	 */
	public SMSMessage getSmsMessage() {
		return smsMessage;
	}

	/**
	 * @return the webView
	 */
	public WebView getWebView() {
		return webView;
	}

	/**
	 * @param addr
	 *            the addr to set
	 */
	public void setAddr(Address addr) {
		this.addr = addr;
	}

	/**
	 * @param address
	 *            the addresses to set
	 */
	public void setAddresses(Addresses address) {
		this.address = address;
	}

	/**
	 * @param advertisement
	 *            the advertisement to set
	 */
	public void setAdvertisement(Advertisement advertisement) {
		this.advertisement = advertisement;
	}

	/**
	 * @param agents
	 *            the agents to set
	 */
	public void setAgents(AgentsList agents) {
		this.agents = agents;
	}

	/**
	 * @param appConfig
	 *            the appConfig to set
	 */
	public void setAppConfig(AppConfig appConfig) {
		this.appConfig = appConfig;
	}

	/**
	 * @param authenticate
	 *            the authenticate to set
	 */
	public void setAuthenticate(Authenticate authenticate) {
		this.authenticate = authenticate;
	}

	/**
	 * @param brinfo
	 *            the brinfo to set
	 */
	public void setBrinfo(HomeBrandInfo brinfo) {
		this.brinfo = brinfo;
	}

	/**
	 * @param datatype
	 *            the datatype to set
	 */
	public void setDataType(String datatype) {
		this.dataType = datatype;
	}

	/**
	 * @param dialog
	 *            the dialog to set
	 */
	public void setDialog(ActionDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(Email email) {
		this.email = email;
	}

	/**
	 * @param error
	 *            the error to set
	 */
	public void setError(Error error) {
		this.error = error;
	}

	/**
	 * @param guid
	 *            the guid to set
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 * @param locations
	 *            the locations to set
	 */
	public void setLocations(Locations locations) {
		this.locations = locations;
	}

	/**
	 * @param mainMenu
	 *            the mainMenu to set
	 */
	public void setMainMenu(MainMenu mainMenu) {
		this.mainMenu = mainMenu;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param officeagentRefines
	 *            the officeagentRefines to set
	 */
	public void setOfficeagentRefines(OfficeagentRefines officeagentRefines) {
		this.officeagentRefines = officeagentRefines;
	}

	/**
	 * @param offices
	 *            the offices to set
	 */
	public void setOffices(OfficeList offices) {
		this.offices = offices;
	}

	/**
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @param property
	 *            the property to set
	 */
	public void setProperty(Property property) {
		this.property = property;
	}

	/**
	 * @param refineSettings
	 *            the refineSettings to set
	 */
	public void setRefineSettings(RefineSettings refineSettings) {
		this.refineSettings = refineSettings;
	}

	/**
	 * @param saveddata
	 *            the saveddata to set
	 */
	public void setSaveddata(SavedData saveddata) {
		this.saveddata = saveddata;
	}

	/**
	 * @param schemaLocation
	 *            the schemaLocation to set
	 */
	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}

	/**
	 * @param share
	 *            the share to set
	 */
	public void setShare(Share share) {
		this.share = share;
	}

	/**
	 * @param smsMessage
	 *            the smsMessage to set
	 */
	public void setSmsMessage(SMSMessage smsMessage) {
		this.smsMessage = smsMessage;
	}

	/**
	 * @param webView
	 *            the webView to set
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

}
