/*
 * Mutable set of options for one compile or upload item: identity fields, descriptive text, XML
 * fragments, transfer tuning and a map of named string variables. The constructor fills in
 * defaults. copy() gives a separate instance whose metadata and payload elements are copied, while
 * the geo-shape element and the variable values are shared.
 */
package archive;

import java.util.HashMap;
import java.util.Map;

public class CompileOptions {

    private long sessionId;

    private long modifiedTime;

    private String namespace;

    private String name;

    private boolean enabled;

    private String type;

    private String model;

    private String description;

    private boolean optional;

    private boolean locked;

    private XmlElement geoShape;

    private XmlElement meta;

    private boolean metaSet;

    private XmlElement payload;

    private int retryCount;

    private int transferMode;

    private int bufferSize;

    private boolean ordered;

    private boolean cacheable;

    private boolean temporary;

    private boolean persistent;

    private String title;

    private Map variables;

    public CompileOptions() {

	enabled = true;
	// -1 in sessionId and modifiedTime means "not set"; hasSessionId() checks for this exact
	// value.
	sessionId = -1;
	modifiedTime = -1;
	namespace = null;
	name = null;
	type = null;
	model = null;
	description = null;
	geoShape = null;
	meta = null;
	metaSet = false;
	// Defaults are two retries, a transfer mode equal to CompileTask.maxThreads at construction
	// time, and a 65536-byte buffer. locked, persistent, payload and title are not assigned here,
	// so they keep Java's false or null.
	retryCount = 2;
	transferMode = CompileTask.maxThreads;
	bufferSize = 65536;
	ordered = true;
	cacheable = true;
	temporary = false;
	variables = null;
	optional = false;
    }

    /**
     * Any value other than -1, including other negatives such as -2, counts as set.
     */
    public boolean hasSessionId() {
	if (sessionId == -1) {
	    return false;
	} else {
	    return true;
	}
    }

    public long getSessionId() {
	return sessionId;
    }

    public void setSessionId(long sid) {
	sessionId = sid;
    }

    public long getModifiedTime() {
	return modifiedTime;
    }

    public void setModifiedTime(long mtime) {
	modifiedTime = mtime;
    }

    public String getNamespace() {
	return namespace;
    }

    public void setNamespace(String ns) {
	namespace = ns;
    }

    public String getName() {
	return name;
    }

    public void setName(String n) {
	name = n;
    }

    public boolean isEnabled() {
	return enabled;
    }

    public void setEnabled(boolean enabled) {
	this.enabled = enabled;
    }

    public String getType() {
	return type;
    }

    public void setType(String t) {
	type = t;
    }

    public String getModel() {
	return model;
    }

    public void setModel(String m) {
	model = m;
    }

    public String getDescription() {
	return description;
    }

    public void setDescription(String s) {
	description = s;
    }

    public boolean isOptional() {
	return optional;
    }

    public void setOptional(boolean isOptional) {
	optional = isOptional;
    }

    public boolean isLocked() {
	return locked;
    }

    public void setLocked(boolean isLocked) {
	locked = isLocked;
    }

    public XmlElement getGeoShape() {
	return geoShape;
    }

    public void setGeoShape(XmlElement gs) {
	geoShape = gs;
    }

    public XmlElement getMeta() {
	return meta;
    }

    public boolean isMetaSet() {
	return metaSet;
    }

    /**
     * metaSet is stored apart from the element, so metadata can be marked as set even when the
     * element is null.
     */
    public void setMeta(XmlElement m, boolean metaSet) {
	this.meta = m;
	this.metaSet = metaSet;
    }

    public XmlElement getPayload() {
	return payload;
    }

    public void setPayload(XmlElement p) {
	payload = p;
    }

    public int getRetryCount() {
	return retryCount;
    }

    public void setRetryCount(int cnt) {
	retryCount = cnt;
    }

    public int getTransferMode() {
	return this.transferMode;
    }

    public void setTransferMode(int num) {
	transferMode = num;
    }

    public int getBufferSize() {
	return this.bufferSize;
    }

    public void setBufferSize(int bytes) {
	bufferSize = bytes;
    }

    public boolean isOrdered() {
	return this.ordered;
    }

    public void setOrdered(boolean ordered) {
	this.ordered = ordered;
    }

    public boolean isCacheable() {
	return this.cacheable;
    }

    public void setCacheable(boolean cacheable) {
	this.cacheable = cacheable;
    }

    public boolean isTemporary() {
	return this.temporary;
    }

    public void setTemporary(boolean temporary) {
	this.temporary = temporary;
    }

    public boolean isPersistent() {
	return this.persistent;
    }

    public void setPersistent(boolean persistent) {
	this.persistent = persistent;
    }

    public String getTitle() {
	return this.title;
    }

    public void setTitle(String title) {
	this.title = title;
    }

    /**
     * Stores the caller's map itself, so later changes to it show through getVariable() until
     * copy() takes a snapshot.
     */
    public void setVariables(Map vars) {
	variables = vars;
    }

    /**
     * Returns null when no map was set or the name is absent; a non-String value in the map makes
     * the cast throw ClassCastException.
     */
    public String getVariable(String vname) {
	if (variables == null) {
	    return null;
	} else {
	    return (String) variables.get(vname);
	}
    }

    public CompileOptions copy() {
	CompileOptions dup = new CompileOptions();
	dup.setSessionId(sessionId);
	dup.setModifiedTime(modifiedTime);
	dup.setNamespace(namespace);
	dup.setName(name);
	dup.setEnabled(enabled);
	dup.setType(type);
	dup.setModel(model);
	dup.setDescription(description);
	dup.setOptional(optional);
	dup.setLocked(locked);
	// The geo-shape element is shared by reference, unlike meta and payload below, which are
	// copied through XmlElement.copy().
	dup.setGeoShape(geoShape);
	dup.setMeta(meta == null ? null : meta.copy(), metaSet);
	dup.setPayload(payload == null ? null : payload.copy());
	dup.setRetryCount(retryCount);
	dup.setTransferMode(transferMode);
	dup.setBufferSize(bufferSize);
	dup.setOrdered(ordered);
	dup.setCacheable(cacheable);
	dup.setTemporary(temporary);
	dup.setPersistent(persistent);
	dup.setTitle(title);
	if (variables != null) {
	    // The new HashMap copies the entries but not the values; with no map, the copy's variables
	    // stay null as its constructor set them.
	    dup.setVariables(new HashMap(variables));
	}
	return dup;
    }

}
