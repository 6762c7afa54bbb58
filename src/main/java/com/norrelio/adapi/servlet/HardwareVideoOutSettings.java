/*
 * Holds, checks and applies the video output settings of a device, one instance per output id. The
 * settings are mode or format, refresh frequency, margin, rotation, screen density, and the CEC
 * and HDCP flags. Requests arrive either as a JSON array of name/value user preferences
 * (parseUserPrefs, filterInvalid) or as JSON objects keyed by field (parse), and the setters turn
 * each value into the form the running chip family stores. isDifferent reads the current state
 * through fetchSystem and compares it with the requested non-null fields; apply writes only when
 * that comparison finds a change. Every dispatching method switches on AdapiServlet.FAMILY,
 * routing to a family-specific fetch, apply, format or margin routine, with a fallback that goes
 * through DisplayCompat.
 */
package com.norrelio.adapi.servlet;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;

import com.norrelio.compat.os.SystemPropertiesCompat;
import com.norrelio.compat.view.DisplayCompat;
import com.norrelio.compat.view.VideoFormatCompat;
import com.norrelio.json.JSONUtil;
import com.norrelio.util.File;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is either a request built by the setters or a snapshot read by fetchSystem; in a
 * request a null field means leave that setting as it is, so only the fields that were set are
 * compared and written.
 */
public class HardwareVideoOutSettings {

    private static final String TAG = "HardwareVideoOutSettings";
    private static final boolean DEBUG = false;

    /**
     * User preference names are this prefix, a dot, the output id, a dot and a field suffix, for
     * example hardware.videoOut.0.margin; the same shape is produced by the get...JSONbyNameValue
     * methods.
     */
    public static final String USER_PREF_PREFIX = "hardware.videoOut";

    /**
     * Number of outputs this family supports; ids from 0 to this value minus one are the only ones
     * isDifferent accepts, and fetchSystem(Context) reads each of them.
     */
    private static int VIDEO_OUT_DRIVERS = 1;

    // aml8726-m3 system properties (For VideoOut 0)
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTPUT_MODE = "ubootenv.var.outputmode";
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTOUT_FREQUENCY = "ubootenv.var.defaulttvfrequency";
    private static final String SYSTEM_PROPERTY_AML8726M3_SCREEN_MARGIN = "persist.norrelio.screenmargin";
    private static final String SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED = "persist.sys.display.cecEnabled";
    private static final String SYSTEM_PROPERTY_DISPLAY_HDCP_ENABLED = "persist.sys.display.hdcp";
    private static final String SYS_CLASS_HDMI_HDCP_ENABLE = "/sys/class/display/HDMI/hdcpenable";
    private static final String SYSTEM_PROPERTY_AML8726M3_DENSITY = "persist.norrelio.forced_density";

    // aml8726-m3 system properties (For VideoOut 1)
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTPUT2_MODE = "persist.norrelio.outputmode2";
    private static final String SYSTEM_PROPERTY_AML8726M3_OUTOUT2_FREQUENCY = "persist.norrelio.frequency2";
    private static final String SYSTEM_PROPERTY_AML8726M3_SCREEN2_MARGIN = "persist.norrelio.screenmargin2";

    // rk3188 system properties (For VideoOut 0)
    private static final String SYSTEM_PROPERTY_RK3188_DISPLAY_MODE = "persist.sys.display.mode";
    private static final String SYSTEM_PROPERTY_RK3188_DISPLAY_MARGIN = "persist.sys.display.margin";
    private static final String SYS_CLASS_DISPLAY_HDMI_MODE = "/sys/class/display/HDMI/mode";
    private static final String SYS_CLASS_DISPLAY_HDMI_MARGIN = "/sys/class/display/HDMI/margin";
    /**
     * Density written by apply_RK3188 when automatic density is requested, since that family has
     * no empty-value reset like the one apply_AML8726M3 uses.
     */
    private static final int RK3188_DENSITY_DEFAULT = 160;

    // rk3288 system properties (For VideoOut 0)
    private static final String SYSTEM_PROPERTY_RK3288_DISPLAY_MODE = "persist.sys.display.mode";
    private static final String SYSTEM_PROPERTY_RK3288_DISPLAY_MARGIN = "persist.sys.display.margin";
    private static final String SYS_CLASS_RK3288_DISPLAY_HDMI_MODE = "/sys/class/display/display0.HDMI/mode";
    private static final String SYS_CLASS_RK3288_DISPLAY_HDMI_MARGIN = "/sys/class/graphics/fb0/margin";
    private static final int RK3288_DENSITY_DEFAULT = 160;

    /**
     * Output id; -1 until setId or a fetch sets it, which isDifferent treats as out of range.
     */
    private int m_Id;
    /**
     * Family-specific mode text: for example "1080p" on AML8726M3, "1920x1080p-60" on the RK
     * families, or the VideoFormatCompat name in the fallback path.
     */
    private String m_Mode;
    /**
     * Refresh rate with an "Hz" suffix, such as "50Hz"; only the AML8726M3 path reads or writes
     * it.
     */
    private String m_Frequency;
    /**
     * Margin as stored by the family: the raw validated text on AML8726M3, the "<value> <scale>"
     * pair form on the RK families.
     */
    private String m_Margin;
    /**
     * Surface.ROTATION_* value; left null for automatic rotation so that only
     * m_AccelerometerRotation is compared and written.
     */
    private Integer m_UserRotation;
    private Integer m_AccelerometerRotation;
    /**
     * -1 means no density requested; setDensity only stores values from 80 to 285, so the apply
     * methods test for a positive value.
     */
    private Integer m_Density;
    private boolean m_DensityAuto;
    /**
     * Kept as the strings "true" or "false" because they are written verbatim into system
     * properties and compared with property values.
     */
    private String m_CECEnabled;
    private String m_HDCPEnabled;

    static {
        // Only AML8726M3 exposes a second output; every other family, including the fallback,
        // reports one.
        switch(AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                VIDEO_OUT_DRIVERS = 2;
                break;

            case RK3188_ADAPI:
                VIDEO_OUT_DRIVERS = 1;
                break;

            case RK3288_ADAPI:
                VIDEO_OUT_DRIVERS = 1;
                break;

            default:
                VIDEO_OUT_DRIVERS = 1;
                break;
        }
    }

    /**
     * Thin wrapper over Settings.System integer access used for the rotation settings.
     */
    static class SettingUtil {
        /**
         * Returns null instead of throwing when the setting is absent, so a missing rotation
         * setting reads as unknown and never matches a requested value.
         */
        public static Integer getSystemSettingInt(Context context, String key) {
            try {
                return new Integer(Settings.System.getInt(context.getContentResolver(), key));
            } catch (Settings.SettingNotFoundException e) {
                return null;
            }
        }

        public static void setSystemSettingInt(Context context, String key, int value) {
            Settings.System.putInt(context.getContentResolver(), key, value);
        }

    }

    /**
     * Starts with every field unset so that a request only carries what its setters fill in.
     */
    public HardwareVideoOutSettings() {
        m_Id = -1;
        m_Mode = null;
        m_Frequency = null;
        m_Margin = null;
        m_UserRotation = null;
        m_AccelerometerRotation = null;
        m_Density = -1;
        m_DensityAuto = false;
        m_CECEnabled =null;
        m_HDCPEnabled =null;
    }

    /**
     * Numeric values must match exactly; each fixed angle also sets accelerometer rotation to 0 so
     * that writing both settings turns automatic rotation off, for example "90" gives user
     * rotation ROTATION_90 with accelerometer 0.
     */
    public void setRotation(String rotation) throws IllegalArgumentException {
        if ("0".equals(rotation)) {
            m_UserRotation = Surface.ROTATION_0;
            m_AccelerometerRotation = 0;
        } else if("90".equals(rotation)) {
            m_UserRotation = Surface.ROTATION_90;
            m_AccelerometerRotation = 0;
        } else if("180".equals(rotation)) {
            m_UserRotation = Surface.ROTATION_180;
            m_AccelerometerRotation = 0;
        } else if("270".equals(rotation)) {
            m_UserRotation = Surface.ROTATION_270;
            m_AccelerometerRotation = 0;
        } else if("auto".equals(rotation.toLowerCase())) {
            m_UserRotation = null;
            m_AccelerometerRotation = 1;
        } else {
            throw new IllegalArgumentException("Value of\"Rotation\" is invalid");
        }
    }

    public void setId(int id) {
        m_Id = id;
    }

    /**
     * Values outside 80 to 285 are dropped silently, leaving any earlier density in place, with no
     * exception.
     */
    public void setDensity(int density) {
        if ((density >= 80) && (density <= 285)) {
            m_Density = density;
        }
    }

    public void setDensityAuto(boolean auto) {
        m_DensityAuto = auto;
    }

    /**
     * Each family parser throws IllegalArgumentException on an unknown format and only changes the
     * fields once the value is accepted.
     */
    public void setFormat(String format) throws IllegalArgumentException {
        switch (AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                setFormat_AML8726M3(format);
                break;
            case RK3188_ADAPI:
                setFormat_RK3188(format);
                break;
            case RK3288_ADAPI:
                setFormat_RK3288(format);
                break;
            default:
                setFormat_Compatible(format);
                break;
        }
    }
    /**
     * The comparison is case-sensitive, so "True" is rejected; accepted text is stored unchanged.
     */
    public void setCECEnabled(String enabled) throws IllegalArgumentException {
        if (!enabled.equals("true") && !enabled.equals("false")) {
             throw new IllegalArgumentException("Value of \"cecEnabled\" is invalid");
        }
        m_CECEnabled =enabled;
      }
    public void setHDCPEnabled(String enabled) throws IllegalArgumentException {
        if (!enabled.equals("true") && !enabled.equals("false")) {
            throw new IllegalArgumentException("Value of \"hdcpEnabled\" is invalid");
        }
        m_HDCPEnabled = enabled;
    }

    public void setMargin(String margin) throws IllegalArgumentException {
        // Accepts zero or more whitespace-separated numbers, each with an optional fraction and an
        // optional % or px unit, for example "5% 2.5px 10"; an empty string also matches.
        if (!margin.matches("^(\\d+(\\.\\d*)?(%|px|)(\\s+|$))*$")) {
            Loge("Value of margin, \"" + margin + "\" is invalid");
            throw new IllegalArgumentException("Value of \"margin\" is invalid");            
        }

        // After validation the fallback family stores nothing, so a margin request has no effect
        // there and getMargin returns null.
        switch (AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                m_Margin = margin;
                break;
            case RK3188_ADAPI:
                setMargin_RK3188(margin);
                break;
            case RK3288_ADAPI:
                setMargin_RK3288(margin);                
                break;
            default:
                break;
        }
    }

    /**
     * Returns true as soon as any requested field differs from the value fetched for the same id;
     * fields left null in the request are skipped.
     */
    public boolean isDifferent(Context context) throws IllegalArgumentException {
        // The system state is read before the id check, so the debug log shows both sides even for
        // an unsupported id.
        HardwareVideoOutSettings sys = fetchSystem(context, m_Id);
        Logd("isDifferent(): " + 
            "\"" + m_Mode + "\"?=" + sys.m_Mode + ", " +
            "\"" + m_Frequency + "\"?=" + sys.m_Frequency + ", " +
            "\"" + m_Margin + "\"?=" + sys.m_Margin + ", " +
            "\"" + m_AccelerometerRotation + "\"?=" + sys.m_AccelerometerRotation + ", " +
            "\"" + m_UserRotation + "\"?=" + sys.m_UserRotation + "," +
            "\"" + m_CECEnabled + "\"?=" + sys.m_CECEnabled + "," +
            "\"" + m_HDCPEnabled + "\"?=" + sys.m_HDCPEnabled);
        
        // An id outside the supported range is reported as unchanged, which makes apply skip it
        // entirely.
        if((m_Id < 0 || m_Id >= VIDEO_OUT_DRIVERS)) {
            return false;
        }
        // Both sides hold the same family-specific form, since the setters convert input the same
        // way the apply methods store it; for example an RK margin is compared in its "<value>
        // <scale>" pair form.
        if (m_Mode != null && !m_Mode.equals(sys.m_Mode)) {
            return true;
        }
        if (m_Frequency != null && !m_Frequency.equals(sys.m_Frequency)) {
            return true;
        }
        if (m_Margin != null && !m_Margin.equals(sys.m_Margin)) {
            return true;
        }
	
        if (m_AccelerometerRotation != null && !m_AccelerometerRotation.equals(sys.m_AccelerometerRotation)) {
            return true;
        }
        if (m_UserRotation != null && !m_UserRotation.equals(sys.m_UserRotation)) {
            return true;
        }
        if (m_CECEnabled != null &&!m_CECEnabled.equals(sys.m_CECEnabled)){
        	return true;
        }
        if (m_HDCPEnabled != null &&!m_HDCPEnabled.equals(sys.m_HDCPEnabled)){
        	return true;
        }
	// a requested density is always applied
	if(m_Density >0 || m_DensityAuto)
		        return true;
 
        return false;
    }
     /**
      * Reports "true" when no value is known; the field itself stays null, so isDifferent and
      * apply still treat the flag as untouched.
      */
     public String getCECEnabled(){
    	if (m_CECEnabled == null || m_CECEnabled.equals(""))
    		return "true";
    	else
    		return m_CECEnabled;
    }
    public String getHDCPEnabled(){
    	if (m_HDCPEnabled == null || m_HDCPEnabled.equals(""))
    		return "true";
    	else
    		return m_HDCPEnabled;
    }
    /**
     * Automatic rotation wins over any user rotation, so a fallback snapshot with accelerometer 1
     * and ROTATION_0 reads as "auto".
     */
    public String getRotation(){
    	if (m_AccelerometerRotation != null && m_AccelerometerRotation == 1 ) {
			return "auto";
		}
		else if (m_UserRotation != null) {
			switch (m_UserRotation) {
			case Surface.ROTATION_0:
				return "0";
			case Surface.ROTATION_90:
				return "90";
			case Surface.ROTATION_180:
				return "180";
			case Surface.ROTATION_270:
				return "270";
			}
						
		}
		
		// Reached when neither rotation is known, such as output 1 on AML8726M3, or when the user
		// rotation holds a value other than the four Surface constants.
		return null;
	}
	
    public int getId(){
    	return m_Id;
    }
    
    /**
     * Converts the stored mode, and frequency where used, back into the format name the setters
     * accept.
     */
    public String getFormat(){
    	switch (AdapiServlet.FAMILY) {
  
         case AML8726M3_ADAPI:
             return getFormat_AML8726M3();
         case RK3188_ADAPI:
              return getFormat_RK3188();
         case RK3288_ADAPI:
              return getFormat_RK3288();
         default:
             return getFormat_Compatible();
     }
			
    }
    
    /**
     * The RK families decode their stored pair form back into px and % text; AML8726M3 returns the
     * stored text unchanged.
     */
    public String getMargin () {
    	switch (AdapiServlet.FAMILY) {
    		case AML8726M3_ADAPI:
    			return m_Margin;
    		case RK3188_ADAPI:
    			return getMargin_RK3188();
    		case RK3288_ADAPI:
    			return getMargin_RK3288();
    		default:
    			return null;
    	}     
    	
    }
    
    /**
     * The name/value pair matches the user preference form parseUserPrefs reads, for example name
     * hardware.videoOut.0.format with value CEA_1080p50.
     */
    public JSONObject getFormatJSONbyNameValue() throws JSONException{
    	JSONObject obj = new JSONObject();
    	obj.put("name", "hardware.videoOut."+getId()+".format");
    	obj.put("value", getFormat());
    	
    	return obj;
    }
    public JSONObject getMarginJSONbyNameValue() throws JSONException{
    	JSONObject obj = new JSONObject();
    	obj.put("name", "hardware.videoOut."+getId()+".margin");
    	obj.put("value", getMargin());
    	
    	return obj;
    }
    public JSONObject getRotationJSONByNameValue ()throws JSONException{
    	JSONObject obj = new JSONObject();
    	obj.put("name", "hardware.videoOut."+getId()+".rotation");
    	obj.put("value", getRotation());
    	return obj;
    }

    /**
     * Writes nothing unless isDifferent finds a change; because any requested density counts as a
     * change, a density request makes every non-null field of that output be written.
     */
    public void apply(Context context) {
        if (!isDifferent(context)) {
            return;
        }
        Logd("apply()");
        switch (AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                apply_AML8726M3(context);
                break;
            case RK3188_ADAPI:
                apply_RK3188(context);
                break;
            case RK3288_ADAPI:
                apply_RK3288(context);
                break;
            default:
                apply_Compatible(context);
                break;
        }     
    }

    /**
     * Uses the same keys parse(JSONObject) reads; org.json drops a key whose value is null, so an
     * unknown format, margin or rotation is left out instead of appearing as null.
     */
    public final JSONObject toJSON() throws JSONException{

    	Logd("toJSON()");
		
    	JSONObject out = new JSONObject();
        out.put("id", m_Id);
        out.put("format", getFormat());
        out.put("margin", getMargin());
        out.put("cecEnabled", getCECEnabled());
        out.put("hdcpEnabled", getHDCPEnabled());
        out.put("rotation", getRotation());
        return out;
    }

    /**
     * Groups every hardware.videoOut entry by output id into one request per id; entries with
     * another prefix, a missing or non-numeric id, or an unknown suffix are skipped without error.
     */
    public static HardwareVideoOutSettings[] parseUserPrefs(JSONArray userPrefs) {
        ArrayList<HardwareVideoOutSettings> hardwareVideoOutSettings = new ArrayList<HardwareVideoOutSettings>();
        HashMap<Integer, HardwareVideoOutSettings> id2videoout = new HashMap<Integer, HardwareVideoOutSettings>();

        for (int i = 0; i < userPrefs.length(); i++) {
            
            JSONObject obj = JSONUtil.getJSONObject(userPrefs, i);

            String name = JSONUtil.getString(obj, "name");
            String value = JSONUtil.getString(obj, "value");
            String[] tree;
            int id;

            if (!name.startsWith(USER_PREF_PREFIX)) {
                continue;
            }

            // For example "hardware.videoOut.1.margin" splits into hardware, videoOut, 1 and
            // margin.
            tree = name.split("\\.");
            
            // The prefix has two dot-separated parts, so the id sits at index 2 of the split name.
            int index = USER_PREF_PREFIX.split("\\.").length;

            if (tree == null || tree.length <= index) {
                continue;
            }

            try {
                id = Integer.parseInt(tree[index]);
            } catch (NumberFormatException e) {
                continue;
            }

            // The request is created on the first entry for an id, so an id whose only entries are
            // invalid still yields a request with just its id set.
            if (id2videoout.get(id) == null) {
                id2videoout.put(id, new HardwareVideoOutSettings());
                id2videoout.get(id).setId(id);
            }

            try {
                // The field is picked by the ending of the name, tested in this order; an entry
                // ending in none of these suffixes adds nothing.
                if (name.endsWith("format")) {
                    id2videoout.get(id).setFormat(value);
                } else if (name.endsWith("margin")) {
                    id2videoout.get(id).setMargin(value);
                } else if (name.endsWith("rotation")) {
                    id2videoout.get(id).setRotation(value);
                } else if (name.endsWith("cec.enabled")) {
                    id2videoout.get(id).setCECEnabled(value);
                } else if (name.endsWith("hdcpEnabled")) {
                    id2videoout.get(id).setHDCPEnabled(value);
                } else if (name.endsWith("density")) {
                    // A number is passed to setDensity, which ignores values outside its range;
                    // "auto" selects automatic density, and any other text skips the entry.
                    int density;
                    try {
                        density = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        if (value.equals("auto"))
                        	id2videoout.get(id).setDensityAuto(true);
                        continue;
                    }
                    
                    	id2videoout.get(id).setDensity(density);                    

                }
            } catch (IllegalArgumentException e) {
                // A rejected value only loses that one entry; the other entries for the same id
                // are still applied.
                Loge("Illegal Value for " + name + " with " + value); 
            }
        }

        // The result follows the HashMap's iteration order, not necessarily the order of ids in
        // the input.
        hardwareVideoOutSettings.addAll(id2videoout.values());

        return hardwareVideoOutSettings.toArray(new HardwareVideoOutSettings[0]);
    }

    /**
     * Reads a snapshot of each supported output, from id 0 upward.
     */
    public static HardwareVideoOutSettings[] fetchSystem(Context context) throws JSONException {
        ArrayList<HardwareVideoOutSettings> in = new ArrayList<HardwareVideoOutSettings>();
		
        for (int id = 0; id < VIDEO_OUT_DRIVERS; id++) {
            in.add(fetchSystem(context, id));
        }
        
        return in.toArray(new HardwareVideoOutSettings[0]);
    }

    /**
     * The fallback reader runs for any family not listed in the switch.
     */
    public static HardwareVideoOutSettings fetchSystem(Context context, int id) {
        Logd("fetchSystem( id = " + id + " )");
		
        switch (AdapiServlet.FAMILY) {
            case AML8726M3_ADAPI:
                return fetchSystem_AML8726M3(context, id);
            case RK3188_ADAPI:
                return fetchSystem_RK3188(context, id);
            case RK3288_ADAPI:
                return fetchSystem_RK3288(context, id);
        }

        return fetchSystem_Compatible(context, id);
    }

    /**
     * Unlike parseUserPrefs, an invalid value is not skipped: the setter's
     * IllegalArgumentException ends the whole parse, and a JSONException is wrapped into one.
     */
    public static HardwareVideoOutSettings[] parse(JSONArray array) throws IllegalArgumentException {        
        ArrayList<HardwareVideoOutSettings> out = new ArrayList<HardwareVideoOutSettings>();

        for (int i = 0; i < array.length(); i++) {
            try {
                out.add(parse(array.getJSONObject(i)));
            } catch (JSONException e) {
                throw new IllegalArgumentException("JSON parsing error", e);
            }	    
        }

        return out.toArray(new HardwareVideoOutSettings[0]);
    }

    /**
     * Reads only id, format, margin, rotation, cecEnabled and hdcpEnabled; density is not part of
     * this form.
     */
    public static HardwareVideoOutSettings parse(JSONObject obj) throws IllegalArgumentException {
        Logd("parse: " + obj.toString());

        Integer id = JSONUtil.getInteger(obj, "id");
        String format = JSONUtil.getString(obj, "format");
        String margin = JSONUtil.getString(obj, "margin");
        String rotation = JSONUtil.getString(obj, "rotation");
        String cecEnabled =JSONUtil.getString(obj,"cecEnabled");
        String hdcpEnabled =JSONUtil.getString(obj,"hdcpEnabled");
	HardwareVideoOutSettings settings = new HardwareVideoOutSettings();
        
        // The id is only checked here, after the JSON values were read; no setter has run yet when
        // this exception is thrown.
        if (id == null) {
            throw new IllegalArgumentException("id is not specified");
        }
        
        settings.setId(id);
        
        if (format != null) {
            settings.setFormat(format);
        }
        
        if (margin != null) {
            settings.setMargin(margin);
        }
        if (cecEnabled != null) {
            settings.setCECEnabled(cecEnabled);
        }
        if (hdcpEnabled != null) {
            settings.setHDCPEnabled(hdcpEnabled);
        }

        if (id == 0 && rotation != null) {
            // only the first video out takes a rotation
        	settings.setRotation(rotation);
        }

        return settings;
    }

    /**
     * Validates each hardware.videoOut entry by running the matching setter on a throwaway
     * instance; a value the setter rejects is replaced through JSONUtil.putUserPrefValue with
     * null, and the same array is returned.
     */
    public static JSONArray filterInvalid(JSONArray userPrefs) {
        for (int i = 0; i < userPrefs.length(); i++) {
            
            JSONObject obj = JSONUtil.getJSONObject(userPrefs, i);

            String name = JSONUtil.getString(obj, "name");
            String value = JSONUtil.getString(obj, "value");
            // A fresh instance per entry keeps one entry's result from affecting the check of the
            // next.
            HardwareVideoOutSettings setting = new HardwareVideoOutSettings();

            if (!name.startsWith(USER_PREF_PREFIX)) {
                continue;
            }

            try {
                if (name.endsWith("format")) {
                    setting.setFormat(value);
		} else if (name.endsWith("margin")) {
	            setting.setMargin(value);		    
                } else if (name.endsWith("rotation")) {
                    setting.setRotation(value);
                } else if (name.endsWith("cec.enabled")) {
                    setting.setCECEnabled(value);
                } else if (name.endsWith("hdcpEnabled")) {
                    setting.setHDCPEnabled(value);
                }
            } catch (IllegalArgumentException e) {
                JSONUtil.putUserPrefValue(userPrefs, name, null);
                Logd("Illegal Value for " + name + " with " + value); 
            }
        }

        return userPrefs;
    }

    /**
     * True if any output named in the preferences would change; outputs whose preferences are all
     * absent are never checked.
     */
    public static boolean isDifferent(Context context, JSONArray userPrefs) {
        HardwareVideoOutSettings[] target = parseUserPrefs(userPrefs);
        for (int i=0; i<target.length; i++) {
        	if(target[i].isDifferent(context)) {
        		return true;
        	}
        }
        return false;
    }

    /**
     * Each parsed output runs its own apply, which writes only if that output differs from the
     * system.
     */
    public static void apply(Context context, JSONArray userPrefs) {
        HardwareVideoOutSettings[] target = parseUserPrefs(userPrefs);
        for (int i=0; i<target.length; i++) {
        	target[i].apply(context);
        }
    }


    // aml8726-m3
    private static HardwareVideoOutSettings fetchSystem_AML8726M3(Context context, int id) {
        // Output 0 reads the main properties and the rotation settings; output 1 reads the second
        // set of properties and has no rotation; any other id returns an instance left at its
        // unset defaults, including id -1.
        HardwareVideoOutSettings out = new HardwareVideoOutSettings();

        if (id == 0) {
            out.m_Id = id;
            out.m_Mode = SystemPropertiesCompat.get(SYSTEM_PROPERTY_AML8726M3_OUTPUT_MODE);
            out.m_Frequency = SystemPropertiesCompat.get(SYSTEM_PROPERTY_AML8726M3_OUTOUT_FREQUENCY);
            out.m_Margin = SystemPropertiesCompat.get(SYSTEM_PROPERTY_AML8726M3_SCREEN_MARGIN);
            out.m_CECEnabled = SystemPropertiesCompat.get(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED);
            out.m_HDCPEnabled = SystemPropertiesCompat.get(SYSTEM_PROPERTY_DISPLAY_HDCP_ENABLED);
            out.m_UserRotation = SettingUtil.getSystemSettingInt(context, Settings.System.USER_ROTATION);
            out.m_AccelerometerRotation = SettingUtil.getSystemSettingInt(context, Settings.System.ACCELEROMETER_ROTATION);
            // An empty mode property is reported as 720p, so a request for 720p compares as
            // unchanged on a device with no stored mode.
            if (out.m_Mode.equals("")) {
                out.m_Mode = "720p";
            }
	} else if (id == 1) {
	    // No CEC or HDCP value is read for output 1, so those fields stay null in its snapshot.
	    out.m_Id = id;
	    out.m_Mode = SystemPropertiesCompat.get(SYSTEM_PROPERTY_AML8726M3_OUTPUT2_MODE);            
            out.m_Frequency = SystemPropertiesCompat.get(SYSTEM_PROPERTY_AML8726M3_OUTOUT2_FREQUENCY);
	    out.m_Margin = SystemPropertiesCompat.get(SYSTEM_PROPERTY_AML8726M3_SCREEN2_MARGIN);
            out.m_UserRotation = null;
	    out.m_AccelerometerRotation = null;
	    if (out.m_Mode.equals("")) {
	    	out.m_Mode = "disabled";
	    }
	}

        return out;
    }

    /**
     * Each non-null field goes to its own property or setting; output 1 only supports mode,
     * frequency and margin.
     */
    private void apply_AML8726M3(Context context) {
	if (m_Id == 0) {
            if (m_Mode != null) {
            	SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_OUTPUT_MODE, m_Mode);
            }

            if (m_Frequency != null) {
            	SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_OUTOUT_FREQUENCY, m_Frequency);
            }

            if (m_Margin != null) {
            	SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_SCREEN_MARGIN, m_Margin);
            }

            if (m_AccelerometerRotation != null) {
                SettingUtil.setSystemSettingInt(context, Settings.System.ACCELEROMETER_ROTATION, m_AccelerometerRotation);
            }

            if (m_UserRotation != null) {
                SettingUtil.setSystemSettingInt(context, Settings.System.USER_ROTATION, m_UserRotation);
            }
            // HDCP is written both to the persistent property and to the sysfs control, as the
            // text plus a newline.
            if (m_HDCPEnabled != null) {
            	SystemPropertiesCompat.set(SYSTEM_PROPERTY_DISPLAY_HDCP_ENABLED, m_HDCPEnabled);
            	File.writeSysClass(SYS_CLASS_HDMI_HDCP_ENABLE, m_HDCPEnabled + "\n");
            }
        	if (m_CECEnabled != null) {
        		SystemPropertiesCompat.set(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED, m_CECEnabled);
        	}
        	
        	if (m_Density>0){
        		SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_DENSITY, Integer.toString(m_Density));
        	}else if (m_DensityAuto){
        		 // an empty value clears the forced density
        	    SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_DENSITY, "");
        	}
	} else if ( m_Id == 1) {
            if (m_Mode != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_OUTPUT2_MODE, m_Mode);
            }
            if (m_Frequency != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_OUTOUT2_FREQUENCY, m_Frequency);
            }
            if (m_Margin != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_AML8726M3_SCREEN2_MARGIN, m_Margin);
            }            
	} else {
            Loge("Video Out ID: " + m_Id + " is not supported");
        }
    }

    /**
     * Accepts CEA names for 720 or 1080 lines, interlaced or progressive, at 50 or 60 Hz, plus
     * AUTO, DISABLED, PANEL, NTSC and PAL, in any case.
     */
    public void setFormat_AML8726M3(String format) throws IllegalArgumentException {
        String upper_format = format.toUpperCase();
        // For example "cea_1080p50" is upper-cased to CEA_1080P50 and matches, while CEA_480P60
        // does not.
        Pattern pattern_cea = Pattern.compile("^CEA_(720|1080)[IP](50|60)$");
        String mode = null;
        String frequency = "";

        if (pattern_cea.matcher(upper_format).matches()) {
            String[] frags = upper_format.split("_");
            String code = frags[1];

            if (code.contains("P")) {
                mode = code.substring(0, code.lastIndexOf("P") + 1).toLowerCase();
                frequency = code.substring(code.lastIndexOf("P") + 1);
            } else if (code.contains("I")) {
                mode = code.substring(0, code.lastIndexOf("I") + 1).toLowerCase();
                frequency = code.substring(code.lastIndexOf("I") + 1);
            }
        } else if (upper_format.equals("AUTO")) {
            mode = "auto";
        } else if (upper_format.equals("DISABLED")) {
            mode = "disabled";
        } else if (upper_format.equals("PANEL")) {
            // PANEL, NTSC and PAL use a fixed frequency of 50.
            mode = "panel";
            frequency = "50";
        } else if (upper_format.matches("^NTSC(_M)?$")) {
            mode = "480i";
            frequency = "50";
        } else if (upper_format.matches("^PAL(_BG)?$")) {
            mode = "576i";
            frequency = "50";
        } else {
            // An unknown format leaves mode null and sets frequency null so the single check below
            // rejects it.
            frequency = null;
        }

        // Fields are only changed after this check, so a rejected format keeps the previous mode
        // and frequency.
        if (mode == null || frequency == null) {
            Loge("Value of format, \"" + format + "\" is invalid");
            throw new IllegalArgumentException("Value of \"format\" is invalid");
        }

        m_Mode = mode;
        // AUTO and DISABLED leave the frequency empty, so m_Frequency becomes just "Hz".
        m_Frequency = frequency + "Hz";
    }

    /**
     * Requires a non-null m_Mode, which fetchSystem_AML8726M3 provides for outputs 0 and 1 by
     * defaulting an empty mode.
     */
    public String getFormat_AML8726M3() {
    	String formatString = m_Frequency;    	
    	// A missing frequency reads as 60Hz; for example mode "720p" with no frequency becomes
    	// CEA_720p60.
    	if (formatString == null || "".equals(formatString)) {
    		formatString = "60Hz";
    	} 
    	
    	// The fixed-rate modes map back to their names and ignore the frequency, so NTSC set with
    	// 50 reads back as NTSC.
    	if (m_Mode.equals("480i")) {
            formatString = "NTSC";
     	} else if(m_Mode.equals("576i")) {
     		formatString = "PAL";
     	} else if(m_Mode.equals("panel")) {
     		formatString = "PANEL";
     	} else if(m_Mode.equals("auto")) {
                 formatString = "auto";
    	} else if (m_Mode.equals("disabled")) {
    		formatString = "disabled";
    	} else {
    		// The text before "Hz" is appended to the mode, for example "1080p" and "50Hz" give
    		// CEA_1080p50.
    		formatString = "CEA_" + m_Mode + formatString.substring(0, formatString.lastIndexOf("Hz")); 
    	}
    	
    	return formatString;
    }        

    // rk3188
    private static HardwareVideoOutSettings fetchSystem_RK3188(Context context, int id) {
        // Only output 0 exists on this family; frequency is not read because the rate is part of
        // the mode text, and the margin property holds the pair form apply_RK3188 writes.
        HardwareVideoOutSettings out = new HardwareVideoOutSettings();

        if (id == 0) {
            out.m_Id = id;
            out.m_Mode = SystemPropertiesCompat.get(SYSTEM_PROPERTY_RK3188_DISPLAY_MODE);            
            out.m_Margin = SystemPropertiesCompat.get(SYSTEM_PROPERTY_RK3188_DISPLAY_MARGIN);
            out.m_CECEnabled = SystemPropertiesCompat.get(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED);
            out.m_HDCPEnabled = SystemPropertiesCompat.get(SYSTEM_PROPERTY_DISPLAY_HDCP_ENABLED);
        	out.m_UserRotation = SettingUtil.getSystemSettingInt(context, Settings.System.USER_ROTATION);
            out.m_AccelerometerRotation = SettingUtil.getSystemSettingInt(context, Settings.System.ACCELEROMETER_ROTATION);

        }

        return out;
    }

    /**
     * Mode and margin are written both to the persistent property and to the sysfs display node,
     * the latter with a trailing newline.
     */
    private void apply_RK3188(Context context) {
	if (m_Id == 0) {
            if (m_Mode != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_RK3188_DISPLAY_MODE, m_Mode);
			    File.writeSysClass(SYS_CLASS_DISPLAY_HDMI_MODE, m_Mode + "\n");
            }

            if (m_Margin != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_RK3188_DISPLAY_MARGIN, m_Margin);
			    File.writeSysClass(SYS_CLASS_DISPLAY_HDMI_MARGIN, m_Margin + "\n");
            }

            if (m_AccelerometerRotation != null) {
                SettingUtil.setSystemSettingInt(context, Settings.System.ACCELEROMETER_ROTATION, m_AccelerometerRotation);
			}

            if (m_UserRotation != null) {
                SettingUtil.setSystemSettingInt(context, Settings.System.USER_ROTATION, m_UserRotation);
            }
            if (m_HDCPEnabled != null) {
            	SystemPropertiesCompat.set(SYSTEM_PROPERTY_DISPLAY_HDCP_ENABLED, m_HDCPEnabled);
            	// The property keeps the text "true" or "false" while the sysfs node receives 1 or
            	// 0.
            	if( m_HDCPEnabled.equals("true"))
            	{
            		File.writeSysClass(SYS_CLASS_HDMI_HDCP_ENABLE, "1" + "\n");
            	}else{
            		File.writeSysClass(SYS_CLASS_HDMI_HDCP_ENABLE, "0" + "\n");
            	}
            }
            if (m_CECEnabled != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED, m_CECEnabled);
            }
        
	        // automatic density falls back to the default density
            if (m_DensityAuto)
            	m_Density = RK3188_DENSITY_DEFAULT;
            
            // This assignment changes the instance itself, so after applying automatic density
            // m_Density reads as 160.
            if (m_Density > 0) {
                try {
                    String name;

                    // Settings.Global.DISPLAY_DENSITY_FORCED is hidden, so it is looked up by reflection
                    Field field = Settings.Global.class.getField("DISPLAY_DENSITY_FORCED");
                    name = (String)(field.get(null));
                    Settings.Global.putInt(context.getContentResolver(), name, m_Density);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Loge("Video Out ID: " + m_Id + " is not supported");
        }
    }

    /**
     * Case-insensitive lookup of a fixed table of CEA names; for example "cea_720P50" becomes
     * 1280x720p-50.
     */
    private void setFormat_RK3188(String format) throws IllegalArgumentException {
        String upper_format = format.toUpperCase();
        String mode;

        if (upper_format.equals("CEA_480P60")) {
            mode = "720x480p-60";
        } else if (upper_format.equals("CEA_576P50")) {
            mode = "720x576p-50";
        } else if (upper_format.equals("CEA_720P60")) {
            mode = "1280x720p-60";
        } else if (upper_format.equals("CEA_720P50")) {
            mode = "1280x720p-50";
        } else if (upper_format.equals("CEA_1080P60")) {
            mode = "1920x1080p-60";
        } else if (upper_format.equals("CEA_1080P50")) {
            mode = "1920x1080p-50";
        } else if (upper_format.equals("AUTO")) {
            mode = "auto";
	}
        else 
        {
            Loge("Value of format, \"" + format + "\" is invalid");
            throw new IllegalArgumentException("Value of \"format\" is invalid");
        }

        m_Mode = mode;
    }

    /**
     * Reverse of setFormat_RK3188 with a lowercase p, so 1280x720p-50 reads back as CEA_720p50;
     * any other mode, including an empty property, gives null.
     */
    private String getFormat_RK3188() {
    	
    	if(m_Mode != null) {
 	        if(m_Mode.equals("720x480p-60")) {
 	        	return "CEA_480p60";
 	        } else if(m_Mode.equals("720x576p-50")) {
 	        	return "CEA_576p50";
 	        } else if(m_Mode.equals("1280x720p-60")) {
 	        	return "CEA_720p60";
 	        } else if(m_Mode.equals("1280x720p-50")) {
 	        	return "CEA_720p50";
 	        } else if(m_Mode.equals("1920x1080p-60")) {
 	        	return "CEA_1080p60";
 	        } else if(m_Mode.equals("1920x1080p-50")) {
 	        	return "CEA_1080p50";
 	        } else if(m_Mode.equals("auto")) {
 	        	return "auto";
 	        }
 	    }
 	    
 	    return null;        
    } 

    // turns up to four "<n>[px|%]" values into "<value> <scale>" pairs (scale 0 for px, 10000 for %)
    private void setMargin_RK3188(String margin) {
        // Works on whitespace tokens read one at a time; each accepted value becomes two numbers
        // in the output.
        StringBuilder sb = new StringBuilder();
        try {
        	Scanner scan = new Scanner(margin);
        	Pattern p = Pattern.compile("^(\\d+(\\.\\d*)?)(px|%|)$");

    		// At most four values are converted; tokens beyond the fourth are ignored.
    		for (int i = 0; i < 4; i++) {
    			// When the tokens run out, next throws and the catch below keeps what was built,
    			// so "5% 10px" stops cleanly after two values.
    			Matcher matcher = p.matcher(scan.next());
    			if (matcher.find() == false) {
    				break;
    			}

    			String number = matcher.group(1);
    			double fnum = Double.parseDouble(number);
    			int unit = 0;
    			// A percentage is scaled by 100 against a scale of 10000, so "5%" becomes 500
    			// 10000 and "2.5%" becomes 250 10000.
    			if ("%".equals(matcher.group(3))) {
    				unit = 10000;
    				fnum *= 100;
    			}

                if (i > 0) {
                    sb.append(" ");
                }

    			// Rounding keeps two decimal places of a percentage, so "2.555%" is stored as 256
    			// 10000.
    			sb.append(Math.round(fnum));
    			sb.append(" ");
    			sb.append(unit);
    		}

        	
        } catch(Exception e) {
        }
        
        // A token that does not match, or an empty margin, leaves only the values converted before
        // it, down to an empty string.
        m_Margin = sb.toString();
    }

    // turns "<value> <scale>" pairs back into "<n>px" or "<n>%" values
    private  String getMargin_RK3188() {
        // Up to two decimal places are printed, so 256 10000 reads back as 2.56%.
        DecimalFormat percentFormat = new DecimalFormat("#.##");
		StringBuilder sb = new StringBuilder();
		
		try {
			Scanner scan = new Scanner(m_Margin);
			for (int i = 0; i < 4; i++) {
				// Each value is read as a pair, first the amount and then the scale; a missing or
				// non-numeric token throws and ends the loop.
				int left = scan.nextInt(10);
				int total = scan.nextInt(10);

				if (left < 0) left = 0;
				if (total < 0) total = 0;
				// An amount larger than a positive scale stops decoding, keeping the values
				// already built.
				if ((total > 0) && (left > total)) {
					break;
				}

                if (i > 0) {
                    sb.append(" ");
                }

				// A zero scale means pixels: 10 0 becomes 10px.
				if (total <= 0) {
                    sb.append(Integer.toString(left));
                    sb.append("px");
                } else {
    				// For example 500 10000 gives 100 * 500 / 10000 = 5, printed as 5%.
    				double percent = 100 * (double)(left) / (double)(total);
                    sb.append(percentFormat.format(percent));
    				sb.append("%");
                }

			}
		} catch(Exception e) {
		}
		
		return sb.toString();
    }

    // rk3288
    private static HardwareVideoOutSettings fetchSystem_RK3288(Context context, int id) {
        // Same reading as the RK3188 path but through its own property names; other ids return an
        // unset instance.
        HardwareVideoOutSettings out = new HardwareVideoOutSettings();

        if (id == 0) {
            out.m_Id = id;
            out.m_Mode = SystemPropertiesCompat.get(SYSTEM_PROPERTY_RK3288_DISPLAY_MODE);
            out.m_Margin = SystemPropertiesCompat.get(SYSTEM_PROPERTY_RK3288_DISPLAY_MARGIN);
            out.m_CECEnabled = SystemPropertiesCompat.get(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED);
            out.m_HDCPEnabled = SystemPropertiesCompat.get(SYSTEM_PROPERTY_DISPLAY_HDCP_ENABLED);
            out.m_UserRotation = SettingUtil.getSystemSettingInt(context, Settings.System.USER_ROTATION);
            out.m_AccelerometerRotation = SettingUtil.getSystemSettingInt(context, Settings.System.ACCELEROMETER_ROTATION);
        }

        return out;
    }

    /**
     * Like apply_RK3188, but the HDCP flag is written only to its property, with no sysfs write.
     */
    private void apply_RK3288(Context context) {
	if (m_Id == 0) {
            if (m_Mode != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_RK3288_DISPLAY_MODE, m_Mode);
			    File.writeSysClass(SYS_CLASS_RK3288_DISPLAY_HDMI_MODE, m_Mode + "\n");
            }

            if (m_Margin != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_RK3288_DISPLAY_MARGIN, m_Margin);
			    File.writeSysClass(SYS_CLASS_RK3288_DISPLAY_HDMI_MARGIN, m_Margin + "\n");
            }

            if (m_AccelerometerRotation != null) {
                SettingUtil.setSystemSettingInt(context, Settings.System.ACCELEROMETER_ROTATION, m_AccelerometerRotation);
			}

            if (m_UserRotation != null) {
                SettingUtil.setSystemSettingInt(context, Settings.System.USER_ROTATION, m_UserRotation);
            }
        	// automatic density falls back to the default density
            if (m_DensityAuto)
            	m_Density = RK3288_DENSITY_DEFAULT;
            if (m_CECEnabled != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_DISPLAY_CEC_ENABLED, m_CECEnabled);
            }
            if (m_HDCPEnabled != null) {
                SystemPropertiesCompat.set(SYSTEM_PROPERTY_DISPLAY_HDCP_ENABLED, m_HDCPEnabled);
            }
            // Automatic density was turned into 160 above, so it is written through the same
            // forced-density setting.
            if (m_Density > 0) {
                try {
                    String name;

                    // Settings.Global.DISPLAY_DENSITY_FORCED is hidden, so it is looked up by reflection
                    Field field = Settings.Global.class.getField("DISPLAY_DENSITY_FORCED");
                    name = (String)(field.get(null));
                    Settings.Global.putInt(context.getContentResolver(), name, m_Density);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            Loge("Video Out ID: " + m_Id + " is not supported");
        }
    }

    /**
     * Same table as the RK3188 parser plus three 2160-line modes at 60, 50 and 30 Hz.
     */
    private void setFormat_RK3288(String format) throws IllegalArgumentException {
        String upper_format = format.toUpperCase();
        String mode;

        if (upper_format.equals("CEA_480P60")) {
            mode = "720x480p-60";
        } else if (upper_format.equals("CEA_576P50")) {
            mode = "720x576p-50";
        } else if (upper_format.equals("CEA_720P60")) {
            mode = "1280x720p-60";
        } else if (upper_format.equals("CEA_720P50")) {
            mode = "1280x720p-50";
        } else if (upper_format.equals("CEA_1080P60")) {
            mode = "1920x1080p-60";
        } else if (upper_format.equals("CEA_1080P50")) {
            mode = "1920x1080p-50";
        } else if (upper_format.equals("CEA_2160P60")) {
            mode = "3840x2160p-60";
        } else if (upper_format.equals("CEA_2160P50")) {
            mode = "3840x2160p-50";
        } else if (upper_format.equals("CEA_2160P30")) {
            mode = "3840x2160p-30";
        } else if (upper_format.equals("AUTO")) {
            mode = "auto";
	}
        else 
        {
            Loge("Value of format, \"" + format + "\" is invalid");
            throw new IllegalArgumentException("Value of \"format\" is invalid");
        }

        m_Mode = mode;
    }

    /**
     * Reverse of setFormat_RK3288; an unlisted mode returns null.
     */
    private String getFormat_RK3288() {
    	
    	if(m_Mode != null) {
 	        if(m_Mode.equals("720x480p-60")) {
 	        	return "CEA_480p60";
 	        } else if(m_Mode.equals("720x576p-50")) {
 	        	return "CEA_576p50";
 	        } else if(m_Mode.equals("1280x720p-60")) {
 	        	return "CEA_720p60";
 	        } else if(m_Mode.equals("1280x720p-50")) {
 	        	return "CEA_720p50";
 	        } else if(m_Mode.equals("1920x1080p-60")) {
 	        	return "CEA_1080p60";
 	        } else if(m_Mode.equals("1920x1080p-50")) {
 	        	return "CEA_1080p50";
 	        } else if(m_Mode.equals("3840x2160p-60")) {
 	        	return "CEA_2160p60";
 	        } else if(m_Mode.equals("3840x2160p-50")) {
 	        	return "CEA_2160p50";
 	        } else if(m_Mode.equals("3840x2160p-30")) {
 	        	return "CEA_2160p30";
 	        }else if(m_Mode.equals("auto")) {
 	        	return "auto";
 	        }
 	    }
 	    
 	    return null;        
    } 

    // turns up to four "<n>[px|%]" values into "<value> <scale>" pairs (scale 0 for px, 10000 for %)
    private void setMargin_RK3288(String margin) {
        // Same conversion as setMargin_RK3188: for example "5% 10px" becomes 500 10000 10 0.
        StringBuilder sb = new StringBuilder();
        try {
        	Scanner scan = new Scanner(margin);
        	Pattern p = Pattern.compile("^(\\d+(\\.\\d*)?)(px|%|)$");

    		for (int i = 0; i < 4; i++) {
    			Matcher matcher = p.matcher(scan.next());
    			if (matcher.find() == false) {
    				break;
    			}

    			String number = matcher.group(1);
    			double fnum = Double.parseDouble(number);
    			int unit = 0;
    			if ("%".equals(matcher.group(3))) {
    				unit = 10000;
    				fnum *= 100;
    			}

                if (i > 0) {
                    sb.append(" ");
                }

    			sb.append(Math.round(fnum));
    			sb.append(" ");
    			sb.append(unit);
    		}

        	
        } catch(Exception e) {
        }
        
        m_Margin = sb.toString();
    }

    // turns "<value> <scale>" pairs back into "<n>px" or "<n>%" values
    private  String getMargin_RK3288() {
        // Same decoding as getMargin_RK3188: for example 500 10000 10 0 becomes "5% 10px".
        DecimalFormat percentFormat = new DecimalFormat("#.##");
		StringBuilder sb = new StringBuilder();
		
		try {
			Scanner scan = new Scanner(m_Margin);
			for (int i = 0; i < 4; i++) {
				int left = scan.nextInt(10);
				int total = scan.nextInt(10);

				if (left < 0) left = 0;
				if (total < 0) total = 0;
				if ((total > 0) && (left > total)) {
					break;
				}

                if (i > 0) {
                    sb.append(" ");
                }

				if (total <= 0) {
                    sb.append(Integer.toString(left));
                    sb.append("px");
                } else {
    				double percent = 100 * (double)(left) / (double)(total);
                    sb.append(percentFormat.format(percent));
    				sb.append("%");
                }

			}
		} catch(Exception e) {
		}
		
		return sb.toString();
    }

    // compatible
    private static HardwareVideoOutSettings fetchSystem_Compatible(Context context, int id) {
        // Fields are reset explicitly; only mode and rotation can be read on this path, from the
        // display returned for the id.
        HardwareVideoOutSettings out = new HardwareVideoOutSettings();

        out.m_Id = id;
        out.m_Mode = null;
        out.m_Frequency = null;
        out.m_Margin = null;
        out.m_UserRotation = null;
        out.m_AccelerometerRotation = null;
        out.m_Density = -1;
        out.m_DensityAuto = false;
        out.m_CECEnabled = null;
        out.m_HDCPEnabled = null;
        
        // With no display for the id the snapshot keeps every field null, so any request with a
        // mode or rotation compares as different.
        DisplayCompat display = DisplayCompat.getDisplay(context, id);
        if (display != null) {
            VideoFormatCompat videoFormat;

            videoFormat = display.getPreferredVideoFormatEx();
            // An INVALID preferred format leaves the mode null instead of storing its name.
            if (!videoFormat.equals(VideoFormatCompat.INVALID)) {
                out.m_Mode = videoFormat.toString();
            }

            // An unrecognised rotation value leaves both rotation fields null.
            switch(display.getUserRotationEx()) {
                case DisplayCompat.USER_ROTATION_AUTO:
                    out.m_AccelerometerRotation = 1;
                    out.m_UserRotation = Surface.ROTATION_0;
                    break;

                case Surface.ROTATION_0:
                    out.m_AccelerometerRotation = 0;
                    out.m_UserRotation = Surface.ROTATION_0;
                    break;

                case Surface.ROTATION_90:
                    out.m_AccelerometerRotation = 0;
                    out.m_UserRotation = Surface.ROTATION_90;
                    break;

                case Surface.ROTATION_180:
                    out.m_AccelerometerRotation = 0;
                    out.m_UserRotation = Surface.ROTATION_180;
                    break;

                case Surface.ROTATION_270:
                    out.m_AccelerometerRotation = 0;
                    out.m_UserRotation = Surface.ROTATION_270;
                    break;
            }
        }

        return out;
    }

    /**
     * After applying, the instance keeps only what the display accepted: fields this path cannot
     * apply are cleared, and a rejected mode becomes null.
     */
    private void apply_Compatible(Context context) {
        DisplayCompat display = DisplayCompat.getDisplay(context, m_Id);

        // Without a display nothing is written and every field is cleared.
        if (display == null) {
            m_Mode = null;
            m_Frequency = null;
            m_Margin = null;
            m_UserRotation = null;		
            m_AccelerometerRotation = null;
            m_Density = -1;
            m_DensityAuto = false;
            m_CECEnabled = null;
            m_HDCPEnabled = null;
            return;
        }
			
        if (m_Mode != null) {
            // The mode is written only if it names a valid format and the display accepts it;
            // otherwise it is dropped.
            VideoFormatCompat videoFormat = VideoFormatCompat.valueOfIgnoreCase(m_Mode);

            if (!videoFormat.equals(VideoFormatCompat.INVALID) &&
                display.setPreferredVideoFormatEx(videoFormat)) {
                m_Mode = videoFormat.toString();
            } else {
                m_Mode = null;
            }
        }
        
        // Frequency and margin have no counterpart on this path, so they are discarded.
        m_Frequency = null;
        m_Margin = null;
        
        // Rotation (4 selects automatic rotation)
        if (m_AccelerometerRotation != null && m_AccelerometerRotation != 0 ) {
            m_UserRotation = null;
            display.setUserRotationEx(DisplayCompat.USER_ROTATION_AUTO);
        }

        // Only reached for a fixed angle, since the automatic branch above cleared the user
        // rotation.
        if (m_UserRotation != null) {
            switch(m_UserRotation) {
                case Surface.ROTATION_0: // 0
                    display.setUserRotationEx(Surface.ROTATION_0);
                    break;

                case Surface.ROTATION_90: // 1
                    display.setUserRotationEx(Surface.ROTATION_90);
                    break;

                case Surface.ROTATION_180: // 2
                    display.setUserRotationEx(Surface.ROTATION_180);
                    break;

                case Surface.ROTATION_270: // 3
                    display.setUserRotationEx(Surface.ROTATION_270);
                    break;

                default:
                    // Values other than the four Surface constants are dropped without writing.
                    m_UserRotation = null;
            }
        }
        
        // Density, CEC and HDCP cannot be applied here, so they are cleared as well.
        m_Density = -1;
        m_DensityAuto = false;
        m_CECEnabled =null;
        m_HDCPEnabled =null;
	
    }

    /**
     * Stores the canonical name of the matched format rather than the input text, so "auto" and
     * "AUTO" are stored the same way if both match.
     */
    private void setFormat_Compatible(String format) throws IllegalArgumentException {
        VideoFormatCompat videoFormat = VideoFormatCompat.valueOfIgnoreCase(format);

        if (videoFormat.equals(VideoFormatCompat.INVALID)) {
            Loge("Value of format, \"" + format + "\" is invalid");
            throw new IllegalArgumentException("Value of \"format\" is invalid");            
        }

        m_Mode = videoFormat.toString();
    }

    /**
     * The stored canonical name is already in the form setFormat_Compatible accepts.
     */
    private String getFormat_Compatible() {
    	return m_Mode;
    }        

    /**
     * DEBUG is a false constant, so debug messages are not logged.
     */
    private static void Logd(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Errors are logged regardless of DEBUG.
     */
    private static void Loge(String msg) {
        Log.e(TAG, msg);
    }
	
}
