/*
 * Snapshots platform, memory, time-zone, Java and user properties of the running JVM and renders
 * them as a multi-line diagnostic text. Every field is read once when an instance is created, so
 * an instance keeps those figures and later calls never refresh them. Getters expose raw values,
 * and the memory figures also have binary-unit strings built by humanReadableByteCountBin.
 * toString assembles five sections, each starting and ending with the platform line separator,
 * with the star separator between and around them.
 */
package com.mivirel.reporting.services.diagnostics;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NodeInfo {
	private static final String LOG_SEPERATOR = "**************************************************";
	private String platformType = System.getProperty("os.name");
	private String platformVersion = System.getProperty("os.version");
	private String platformArchitecture = System.getProperty("os.arch");
	/**
	 * These Runtime readings are in bytes and describe the JVM heap at construction time.
	 */
	private int cpuCores = Runtime.getRuntime().availableProcessors();
	private long totalMemory = Runtime.getRuntime().totalMemory();
	private long maxMemory = Runtime.getRuntime().maxMemory();
	private long freeMemory = Runtime.getRuntime().freeMemory();
	/**
	 * Reads total and free memory again rather than using the fields above, so it can differ
	 * slightly from totalMemory minus freeMemory if allocation happened between the calls.
	 */
	private long usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	private String timezoneId = TimeZone.getDefault().getID();
	/**
	 * Called from a field initializer, so it relies on the default time zone at construction time,
	 * like the fields around it.
	 */
	private String timezoneOffset = getTimezoneOffset(TimeZone.getDefault());
	private boolean usesDaylight = TimeZone.getDefault().useDaylightTime();
	private boolean observesDaylight = TimeZone.getDefault().observesDaylightTime();
	private String javaVersion = System.getProperty("java.version");
	private String javaVendor = System.getProperty("java.vendor");
	private String javaHome = System.getProperty("java.home");
	private String javaClassVersion = System.getProperty("java.class.version");
	private String javaTempdir = System.getProperty("java.io.tmpdir");
	private String javaVMName = System.getProperty("java.vm.name");
	private String userName = System.getProperty("user.name");
	private String userLanguage = System.getProperty("user.language");
	private String userTimezone = System.getProperty("user.timezone");
	private String userHome = System.getProperty("user.home");
	private String userDir = System.getProperty("user.dir");
	private String userCountry = System.getProperty("user.country");
	private String lineSeperator = System.lineSeparator();
	
	/**
	 * Formats the zone's current offset, including any daylight shift in effect now, as a signed
	 * "hh:mm" string. Integer division truncates toward zero and keeps the sign in both parts,
	 * which is why each part goes through Math.abs and the sign is prefixed separately. For
	 * -19800000 ms, hours are -5 giving 05, minutes are -330 % 60 = -30 giving 30, and the result
	 * is "-05:30"; zero gives "+00:00".
	 */
	private String getTimezoneOffset(TimeZone tz){
			Calendar cal = GregorianCalendar.getInstance(tz);
			int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

		    String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
		    offset = (offsetInMillis >= 0 ? "+" : "-") + offset;
		    return offset;
	}
	
	/**
	 * Formats a byte count in 1024-based units with one decimal. Long.MIN_VALUE is mapped to
	 * Long.MAX_VALUE because Math.abs would overflow on it. Magnitudes below 1024 return the raw
	 * signed count with " B". Otherwise the loop shifts value down by 10 bits and advances the
	 * unit letter while absB exceeds a threshold. For 1536 bytes the first threshold (1048524) is
	 * not passed, so the unit stays K and 1536 / 1024.0 prints "1.5 KiB". For 2097152 bytes one
	 * shift gives 2048 and unit M, printing "2.0 MiB".
	 */
	private String humanReadableByteCountBin(long bytes) {
	    long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
	    if (absB < 1024) {
	        return bytes + " B";
	    }
	    long value = absB;
	    CharacterIterator ci = new StringCharacterIterator("KMGTPE");
	    // Step up through the binary units while the value still rounds past the next one
	    for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
	        value >>= 10;
	        ci.next();
	    }
	    // The loop worked on the magnitude, so the original sign is restored before the final
	    // division.
	    value *= Long.signum(bytes);
	    // The last division by 1024.0 supplies the fractional digit, which is why the loop stops
	    // one unit short of the shifted value.
	    return String.format("%.1f %ciB", value / 1024.0, ci.current());
	}

	public String getPlatformType() {
		return platformType;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public String getPlatformArchitecture() {
		return platformArchitecture;
	}

	public int getCpuCores() {
		return cpuCores;
	}

	public long getTotalMemory() {
		return totalMemory;
	}

	public long getMaxMemory() {
		return maxMemory;
	}

	public long getFreeMemory() {
		return freeMemory;
	}

	public long getUsedMemory() {
		return usedMemory;
	}
	
	/**
	 * The four readable memory getters each format the snapshot value, not a fresh Runtime
	 * reading.
	 */
	public String getHumanRedableTotalMemory(){
		return humanReadableByteCountBin(this.getTotalMemory());
	}
	
	public String getHumanRedableMaxMemory(){
		return humanReadableByteCountBin(this.getMaxMemory());
	}
	
	public String getHumanRedableFreeMemory(){
		return humanReadableByteCountBin(this.getFreeMemory());
	}
	
	public String getHumanRedableUsedMemory(){
		return humanReadableByteCountBin(this.getUsedMemory());
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public String getTimezoneOffset() {
		return timezoneOffset;
	}

	public boolean isUsesDaylight() {
		return usesDaylight;
	}

	public boolean isObservesDaylight() {
		return observesDaylight;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getJavaVendor() {
		return javaVendor;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public String getJavaClassVersion() {
		return javaClassVersion;
	}

	public String getJavaTempdir() {
		return javaTempdir;
	}

	public String getJavaVMName() {
		return javaVMName;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserLanguage() {
		return userLanguage;
	}

	public String getUserTimezone() {
		return userTimezone;
	}

	public String getUserHome() {
		return userHome;
	}

	public String getUserDir() {
		return userDir;
	}

	public String getUserCountry() {
		return userCountry;
	}
	
	/**
	 * Every section builder uses this instead of a literal "\n", so the output follows the host's
	 * line-ending convention.
	 */
	private String getLineSeperator(){
		return this.lineSeperator;
	}
	
	/**
	 * The star separator carries no line break itself; each section begins and ends with a line
	 * separator, which leaves every separator on its own line in the output.
	 */
	private String getInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(LOG_SEPERATOR);
		sb.append(this.getPlatformInfo());
		sb.append(LOG_SEPERATOR);
		sb.append(this.getMemoryInfo());
		sb.append(LOG_SEPERATOR);
		sb.append(this.getTimeZoneInfo());
		sb.append(LOG_SEPERATOR);
		sb.append(this.getJavaInfo());
		sb.append(LOG_SEPERATOR);
		sb.append(this.getUserInfo());
		sb.append(LOG_SEPERATOR);
		return sb.toString();
	}
	
	private String getPlatformInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(getLineSeperator());
		sb.append("Platform Type: ");
		sb.append(this.getPlatformType());
		sb.append(getLineSeperator());
		sb.append("Platform Version: ");
		sb.append(this.getPlatformVersion());
		sb.append(getLineSeperator());
		sb.append("Platform Architecture: ");
		sb.append(this.getPlatformArchitecture());
		sb.append(getLineSeperator());
		return sb.toString();
	}
	
	/**
	 * Also reports the CPU core count, then total, free, max and used memory in binary units.
	 */
	private String getMemoryInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(getLineSeperator());
		sb.append("CPU Cores: ");
		sb.append(this.getCpuCores());
		sb.append(getLineSeperator());
		sb.append("Total Memory: ");
		sb.append(this.getHumanRedableTotalMemory());
		sb.append(getLineSeperator());
		sb.append("Free Memory: ");
		sb.append(this.getHumanRedableFreeMemory());
		sb.append(getLineSeperator());
		sb.append("Max Memory: ");
		sb.append(this.getHumanRedableMaxMemory());
		sb.append(getLineSeperator());
		sb.append("Used Memory: ");
		sb.append(this.getHumanRedableUsedMemory());
		sb.append(getLineSeperator());
		return sb.toString();
	}
	
	/**
	 * Shows the offset string computed at construction plus the default zone's two daylight flags,
	 * useDaylightTime and observesDaylightTime.
	 */
	private String getTimeZoneInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(getLineSeperator());
		sb.append("TimeZone Id: ");
		sb.append(this.getTimezoneId());
		sb.append(getLineSeperator());
		sb.append("TimeZone offset: ");
		sb.append(this.getTimezoneOffset());
		sb.append(getLineSeperator());
		sb.append("Uses Daylight Time: ");
		sb.append(this.isUsesDaylight());
		sb.append(getLineSeperator());
		sb.append("Observes Daylight Time: ");
		sb.append(this.isObservesDaylight());
		sb.append(getLineSeperator());
		return sb.toString();
	}
	
	private String getJavaInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(getLineSeperator());
		sb.append("Java Version: ");
		sb.append(this.getJavaVersion());
		sb.append(getLineSeperator());
		sb.append("Java Vendor: ");
		sb.append(this.getJavaVendor());
		sb.append(getLineSeperator());
		sb.append("Java Home: ");
		sb.append(this.getJavaHome());
		sb.append(getLineSeperator());
		sb.append("Java Class Version: ");
		sb.append(this.getJavaClassVersion());
		sb.append(getLineSeperator());
		sb.append("Java tmpdir: ");
		sb.append(this.getJavaTempdir());
		sb.append(getLineSeperator());
		sb.append("Java VM Name: ");
		sb.append(this.getJavaVMName());
		sb.append(getLineSeperator());
		return sb.toString();
	}

	/**
	 * User-level system properties; any property the JVM did not set appends as the text "null".
	 */
	private String getUserInfo(){
		StringBuilder sb = new StringBuilder();
		sb.append(getLineSeperator());
		sb.append("User Name: ");
		sb.append(this.getUserName());
		sb.append(getLineSeperator());
		sb.append("User Language: ");
		sb.append(this.getUserLanguage());
		sb.append(getLineSeperator());
		sb.append("User Timezone: ");
		sb.append(this.getUserTimezone());
		sb.append(getLineSeperator());
		sb.append("User Home: ");
		sb.append(this.getUserHome());
		sb.append(getLineSeperator());
		sb.append("User dir: ");
		sb.append(this.getUserDir());
		sb.append(getLineSeperator());
		sb.append("User Country: ");
		sb.append(this.getUserCountry());
		sb.append(getLineSeperator());
		return sb.toString();
	}
	
	/**
	 * Rebuilds the whole report on each call from the stored snapshot fields, so repeated calls on
	 * one instance give identical text.
	 */
	@Override
	public String toString(){
		return this.getInfo();
	}
	
}
