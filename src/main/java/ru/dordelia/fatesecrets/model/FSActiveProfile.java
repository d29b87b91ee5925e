/*
 * Holds, in memory, one person's profile (names, birth and forecast dates, address, partner
 * names), the session id and the data loaded for them: per-slot number blocks, text descriptions,
 * marked ids and menus. Most setters notify registered PropertyChangeListeners through one
 * PropertyChangeSupport, each with its own property name and index (0–14), so listeners can react
 * to a change. Only the session id is persisted, in the default SharedPreferences. JSON bodies are
 * parsed into the descriptions map and into KeyValueBlock entries keyed by slot. reset() empties
 * everything except the menu list, so the object can be reused for another profile.
 */
package ru.dordelia.fatesecrets.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dordelia.fatesecrets.R;
import ru.dordelia.fatesecrets.mainmenu.MainMenu;
import ru.dordelia.fatesecrets.utils.AppUtils;

/**
 * Active profile with session information
 */
public class FSActiveProfile {

    // session information
    private String clientId;
    private String profileKey;
    private String sessionId;
    private Boolean flag;

    // profile properties
    private Date birthDate;
    private String firstName;
    private String middleName;
    private String lastName;
    
    private SparseArray numbers;
    private HashMap descriptions;
    private Date forecastDate;

    // session properties
    private int lessonNumber = 0;
    private int floor = 1;
	
    // markers
    private volatile SparseIntArray markedIds = new SparseIntArray();
    private ArrayList menus = new ArrayList();
	
	// address
	private String street;
    private String building;
    private String stroenie;
    private String korpus;
    private String apartment;
    
    // partner properties
    private String partnerFirstName;
    private String partnerMiddleName;
    private String partnerLastName;

    /**
     * Events fired here go synchronously to listeners, before each setter assigns its field, so
     * listeners see the old field value, or null for the fields cleared first.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);	

    /**
     * Adds a property change listener unless it is already registered
     * @param listener for specific profile status change
     */
    public void addPropertyListener(PropertyChangeListener listener) {
    	// Listeners are compared with equals against the current snapshot, so adding the same
    	// listener twice leaves a single registration and a single callback per event.
    	PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
    	boolean registered = false;
    	for (int i = 0; i < listeners.length; i++) {
    		if (listener.equals(listeners[i])) {
    			registered = true;
    		}
    	}
    	if (!registered) {
    		changeSupport.addPropertyChangeListener(listener);
    	}
    }

    public void removePropertyListener(PropertyChangeListener listener) {
    	// Each match in the snapshot triggers one removal call, so a listener registered more than
    	// once through changeSupport directly is removed completely.
    	PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
    	for (int i = 0; i < listeners.length; i++) {
    		if (listener.equals(listeners[i]))
    			changeSupport.removePropertyChangeListener(listeners[i]);
    	}
    }

    /**
     * Clear profile properties and session information
     */
    public void reset() {
    	// remove all listeners
    	PropertyChangeListener[] listeners = changeSupport.getPropertyChangeListeners();
    	// Listeners are detached before any field is cleared, so the clearing below fires no
    	// callbacks into screens bound to the old profile.
    	for (int i = 0; i < listeners.length; i++)
    		changeSupport.removePropertyChangeListener(listeners[i]);
    	
    	// clear user data
    	markedIds.clear();
   	    // descriptions and numbers are created lazily by the parse and load methods, so they may
   	    // still be null here; the menu list is not touched by reset.
   	    if (descriptions != null)
   	    	descriptions.clear();
   	    // clear session info
   	    clientId = null;
   	    profileKey = null;
   	    sessionId = null;
   	    flag = null;
   	    // clear profile parameters
   	    birthDate = null;
   	    firstName = null;
   	    middleName = null;
   	    lastName = null;
   	    if (numbers != null)
   	    	numbers.clear();
   	    forecastDate = null;
   	    // clear session parameters
   	    lessonNumber = 0;
   	    floor = 1;
   	    
   	    street = null;
   	    building = null;
   	    stroenie = null;
   	    korpus = null;
   	    apartment = null;
   	    
   	    partnerFirstName = null;
   	    partnerMiddleName = null;
   	    partnerLastName = null;
    }

    /**
     * Get session id, loading it from the default preferences when not set yet
     * @param context - current context
     */
    public String getSessionId(Context context) {
    	// A stored null is not cached, so the preferences are read again on every call until a
    	// session id is saved.
    	if (sessionId == null) {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        	sessionId = prefs.getString("session_id", null);
        }
        return sessionId;
    }
    
    /**
     * Set session id and store it in the default preferences
     * @param context - current context
     * @param sessionId - new sessionId
     */
    public void setSessionId(Context context, String sessionId) {
    	this.sessionId = sessionId;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor = prefs.edit();
    	// commit() writes synchronously, so the id is stored before the method returns and a later
    	// getSessionId on a fresh instance reads it back.
    	editor.putString("session_id", sessionId);
    	editor.commit();
    }
    
    public Date getBirthDate() {
        return birthDate;
    }

    public int getBirthDateField(int field) {
    	// With no birth date set the calendar keeps the current time, so for example
    	// getBirthDateField(Calendar.YEAR) returns the current year rather than failing.
    	Calendar c = Calendar.getInstance();
    	if (birthDate != null)
    		c.setTime(birthDate);
    	return c.get(field);
    }
    
    public void setBirthDate(Date birthDate) {
		// PropertyChangeSupport fires no event when the old and new dates are equal and non-null,
		// so setting the same date twice notifies only once.
		changeSupport.fireIndexedPropertyChange("date", 0, this.birthDate, birthDate);
		this.birthDate = birthDate;
    }

    public String getFullName() {
    	// Each present part is followed by a space, so first "A" and last "C" with no middle name
    	// give "A C ", and no names give an empty string.
    	StringBuilder sb = new StringBuilder();
    	if (firstName != null)
    		sb.append(firstName).append(" ");
    	if (middleName != null) 
    		sb.append(middleName).append(" ");
    	if (lastName != null)
    		sb.append(lastName).append(" ");
        return sb.toString();
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
    	// Clearing the field first makes the event's old value null, which PropertyChangeSupport
    	// never treats as equal, so the event fires on every call; a listener calling getFirstName
    	// during the event gets null.
    	this.firstName = null;
		changeSupport.fireIndexedPropertyChange("first_name", 1, this.firstName, firstName);
		this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
    	this.middleName = null;
		changeSupport.fireIndexedPropertyChange("middle_name", 2, this.middleName, middleName);
		this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
    	this.lastName = null;
		changeSupport.fireIndexedPropertyChange("last_name", 3, this.lastName, lastName);
		this.lastName = lastName;
    }

    public HashMap getDescriptions() {
    	return descriptions;
    }
    
    public String getDescription(int i) {
    	String value = null;
    	// Indexes outside 0–11 and keys absent from the map return null; the map can also be
    	// altered by callers through getDescriptions, since that returns the same instance.
    	if (descriptions != null) {
    		switch (i) {
    		case 0: value = (String) descriptions.get("life_way"); break;
    		case 1: value = (String) descriptions.get("expression"); break;
    		case 2: value = (String) descriptions.get("soul_motive"); break;
    		case 3: value = (String) descriptions.get("brain"); break;
    		case 4: value = (String) descriptions.get("lesson"); break;
    		case 5: value = (String) descriptions.get("common"); break;
    		case 6: value = (String) descriptions.get("business"); break;
    		case 7: value = (String) descriptions.get("floor"); break;
    		case 8: value = (String) descriptions.get("address"); break;
    		case 9: value = (String) descriptions.get("year"); break;
    		case 10: value = (String) descriptions.get("month"); break;
    		case 11: value = (String) descriptions.get("day"); break;
    		default: break; 
    		}
    	}
    	return value;
    }
    
    public void parseDescriptions(JSONObject o) {
    	// A new map replaces the old one before parsing, so on a JSONException the map keeps only
    	// the entries stored before the missing key and no event is fired.
    	descriptions = new HashMap();
    	try {
    		JSONObject about = o.getJSONObject("about");
        	
        	JSONObject compatibility = about.getJSONObject("compatibility");
            // getString throws when a key is missing, which stops parsing at that point and jumps
            // to the catch.
            descriptions.put("common", compatibility.getString("common"));
            
            JSONObject forecast = about.getJSONObject("forecast");
            descriptions.put("month", forecast.getString("month"));
            descriptions.put("year", forecast.getString("year"));
            descriptions.put("day", forecast.getString("day"));
            
            JSONObject number = about.getJSONObject("number");
            descriptions.put("expression", number.getString("expression"));
            descriptions.put("lesson", number.getString("lesson"));
            descriptions.put("spiritual_perfection", number.getString("spiritual_perfection"));
            descriptions.put("soul_motive", number.getString("soul_motive"));
            descriptions.put("small_expression", number.getString("small_expression"));
            descriptions.put("life_way", number.getString("life_way"));
            descriptions.put("mystical_abilities", number.getString("mystical_abilities"));
            descriptions.put("personality", number.getString("personality"));
            descriptions.put("health", number.getString("health"));
            descriptions.put("brain", number.getString("brain"));
            
            // The event carries index 7 with a null old value, so it always fires once all keys
            // are stored.
            changeSupport.fireIndexedPropertyChange("descriptions", 7, null, descriptions);
    	} catch (JSONException e) {
            AppUtils.logException(e);
    		e.printStackTrace();
    	}
    }
    
    public void parseDescriptionsJson(String body) {
    	try {
			// Only the string-to-JSON step can throw here; parseDescriptions logs its own
			// failures.
			JSONObject o = new JSONObject(body);
			parseDescriptions(o);
		} catch (JSONException e) {
            AppUtils.logException(e);
			e.printStackTrace();
		}
    }
    
    public Date getForecastDate() {
        return forecastDate;
    }

    public int getForecastDateField(int field) {
        // As with the birth date, a missing forecast date yields the field of the current time.
        Calendar c = Calendar.getInstance();
        if (forecastDate != null)
            c.setTime(forecastDate);
        return c.get(field);
    }

    public void setForecastDate(Date forecastDate) {
		changeSupport.fireIndexedPropertyChange("forecastDate", 8, this.forecastDate, forecastDate);
        this.forecastDate = forecastDate;
    }

    public int getLessonNumber() {
        return lessonNumber;
    }

    public void setLessonNumber(int lessonNumber) {
        // Unlike most setters this one fires no event, so listeners do not learn of lesson
        // changes.
        this.lessonNumber = lessonNumber;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
		// The ints are boxed for the event; setting the floor it already has fires nothing because
		// the boxed values are equal.
		changeSupport.fireIndexedPropertyChange("floor", 9, this.floor, floor);
		this.floor = floor;
    }
    
    public String getPartnerFullName() {
    	StringBuilder sb = new StringBuilder();
    	if (partnerFirstName != null)
    		sb.append(partnerFirstName).append(" ");
    	if (partnerMiddleName != null) 
    		sb.append(partnerMiddleName).append(" ");
    	if (partnerLastName != null)
    		sb.append(partnerLastName).append(" ");
        return sb.toString();
    }
    
    public String getPartnerFirstName() {
        return partnerFirstName;
    }

    public void setPartnerFirstName(String partnerFirstName) {
    	// Same clear-then-fire pattern as the profile names, with indexes 4–6 for the partner
    	// fields.
    	this.partnerFirstName = null;
		changeSupport.fireIndexedPropertyChange("partner_first_name", 4, this.partnerFirstName, partnerFirstName);
		this.partnerFirstName = partnerFirstName;
    }

    public String getPartnerMiddleName() {
        return partnerMiddleName;
    }

    public void setPartnerMiddleName(String partnerMiddleName) {
    	this.partnerMiddleName = null;
		changeSupport.fireIndexedPropertyChange("partner_middle_name", 5, this.partnerMiddleName, partnerMiddleName);
		this.partnerMiddleName = partnerMiddleName;
    }

    public String getPartnerLastName() {
        return partnerLastName;
    }

    public void setPartnerLastName(String partnerLastName) {
    	this.partnerLastName = null;
		changeSupport.fireIndexedPropertyChange("partner_last_name", 6, this.partnerLastName, partnerLastName);
		this.partnerLastName = partnerLastName;
    }
    
    public void addMarked(Integer id) {
        // Adding an id that is already marked changes nothing, so countMarked counts distinct ids.
        if (markedIds.get(id) == 0)
        	markedIds.put(id, 1);
    }
    
    public void removeMarked(Integer id) {
        if (markedIds.get(id) == 1)
        	markedIds.delete(id);
    }
    
    public boolean isMarked(Integer id) {
    	return markedIds.get(id) == 1;
    }
    
    public int countMarked() {
    	// Only value 1 is ever stored, so the array size equals the number of marked ids.
    	return markedIds.size();
    }
    
    public String getNumberTitle(Integer id) {
    	if (numbers != null) {
    		// Entries may be null when a slot was loaded from JSON with neither a number nor
    		// description texts; both lookups then fall back to null or 0.
    		KeyValueBlock kv = (KeyValueBlock) numbers.get(id);
    		if (kv != null) {
    			return kv.format();
    		}
    	}
    	return null;
    }
    
    public int getNumberRate(Integer id) {
    	if (numbers != null) {
    		KeyValueBlock kv = (KeyValueBlock) numbers.get(id);
    		if (kv != null) {
    			return kv.getRate();
    		}
    	}
    	return 0;
    }
    
    public void loadNumber(int i, String body) {
    	// loadNumberFromJson writes into numbers without a null check, so this lazy creation must
    	// happen before it is called; a null body stores nothing for the slot.
    	if (numbers == null)
    		numbers = new SparseArray();
    	if (body != null) {
    		try {
				JSONObject data = new JSONObject(body);
	    		loadNumberFromJson(i, data);
			} catch (JSONException e) {
	            AppUtils.logException(e);
				e.printStackTrace();
			}
   		}
    }
    
    public void loadNumberFromJson(int i, JSONObject data) {
    	KeyValueBlock kv = null;
    	JSONArray descriptions = null;
		
		// A present "number" sets the block value; "description" is checked next, and the
		// compatibility keys only when no plain description list exists.
		if (data.has("number")) {
			int number = data.optInt("number");
			kv = new KeyValueBlock(number);
		}
		if (data.has("description")) {
			descriptions = data.optJSONArray("description");
		} else if (data.has("compatibility_common")) {
			JSONObject compatibility = data.optJSONObject("compatibility_common");
			// The rate is scaled by ten and truncated, so 0.75 becomes 7; a missing or non-numeric
			// rate gives NaN, which casts to 0.
			int compatibilityRate = (int) ((compatibility.optDouble("rate") * 10));
			kv = new KeyValueBlock(compatibilityRate);
			descriptions = compatibility.optJSONArray("description");
		} else if (data.has("compatibility_business")) {
			JSONObject compatibility = data.optJSONObject("compatibility_business");
			int compatibilityRate = (int) ((compatibility.optDouble("rate") * 10));
			// The compatibility block replaces any block built from "number", so for these
			// payloads the rate is the stored value.
			kv = new KeyValueBlock(compatibilityRate);
			descriptions = compatibility.optJSONArray("description");
		}
		
		if (descriptions != null) {
			// Texts without a number are kept under number 0, the rate shown for no number.
			if (kv == null)
				kv = new KeyValueBlock(0);
			for (int k = 0; k < descriptions.length(); k++) {
				JSONObject m = descriptions.optJSONObject(k);
				if (m != null) {
					// Array items that are not JSON objects are skipped; missing title or text
					// become empty strings through optString.
					kv.put(m.optString("title"), m.optString("text"));
				}
			}
		}
		// The slot is overwritten even when kv is still null, erasing any earlier block for index
		// i.
		numbers.put(i, kv);
    }
    
    public ArrayList getMenus() {
		return menus;
	}
    
    public MainMenu findMenuById(int id) {
    	Iterator iterator = menus.iterator();
    	while (iterator.hasNext()) {
    		MainMenu menu = (MainMenu) iterator.next();
    		// This is a linear scan that returns the first menu whose getIdentifier() matches, or
    		// null when none does.
    		if (menu.getIdentifier() == id) {
    			return menu;
    		}
    	}
    	return null;
    }

	public void setMenus(ArrayList menus) {
		// The list is kept by reference, so later changes by the caller show through getMenus and
		// findMenuById.
		this.menus = menus;
	}
	
	public String getStreet() {
        return street;
    }
	
    public String getFullAddress(Context context) {
        StringBuilder sb = new StringBuilder();
        // A null context yields an empty string because the labels below come from string
        // resources.
        if (context == null)
            return sb.toString();
        if (!TextUtils.isEmpty(street)) {
			// Only the first character is upper-cased, so "main street" becomes "Main street"; the
			// rest keeps its case.
			sb.append(street.substring(0, 1).toUpperCase() + street.substring(1));
		}
        if (!TextUtils.isEmpty(building)) {
            // Each part is prefixed with ", " and its localized label, so street "main" and
            // building "5" give "Main, " followed by the building label and " 5"; with no street
            // the result starts with ", ".
            sb.append(", ").append(context.getString(R.string.building)).append(" ").append(building);
        }
        if (!TextUtils.isEmpty(stroenie)) {
            sb.append(", ").append(context.getString(R.string.stroenie)).append(" ").append(stroenie);
        }
        if (!TextUtils.isEmpty(korpus)) {
            sb.append(", ").append(context.getString(R.string.korpus)).append(" ").append(korpus);
        }
        if (!TextUtils.isEmpty(apartment)) {
			sb.append(", ").append(context.getString(R.string.apartment)).append(" ").append(apartment);
		}
        
        return sb.toString();
    }
    
    public String getBuilding() {
        return building;
    }

    public String getStroenie() {
        return stroenie;
    }

    public String getKorpus() {
        return korpus;
    }
    
    public String getApartment() {
        return apartment;
    }
	
	public void setStreet(String street) {
		// The address setters follow the clear-then-fire pattern with indexes 10–14, so each call
		// notifies listeners even when the value is unchanged.
		this.street = null;
		changeSupport.fireIndexedPropertyChange("street", 10, this.street, street);
		this.street = street;
    }
	
    public void setBuilding(String building) {
    	this.building = null;
		changeSupport.fireIndexedPropertyChange("building", 11, this.building, building);
		this.building = building;
    }

    public void setStroenie(String stroenie) {
    	this.stroenie = null;
		changeSupport.fireIndexedPropertyChange("stroenie", 12, this.stroenie, stroenie);
		this.stroenie = stroenie;
    }

    public void setKorpus(String korpus) {
        this.korpus = null;
        changeSupport.fireIndexedPropertyChange("korpus", 13, this.korpus, korpus);
        this.korpus = korpus;
    }
    
    public void setApartment(String apartment) {
    	this.apartment = null;
		changeSupport.fireIndexedPropertyChange("apartment", 14, this.apartment, apartment);
		this.apartment = apartment;
    }
}
