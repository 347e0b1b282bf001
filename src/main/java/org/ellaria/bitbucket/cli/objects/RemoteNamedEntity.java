/*
 * Models a remote object known by its name, with sorting, lookup and comma-joined listing by that
 * name; sorting is case-sensitive while lookup ignores case.
 */
package org.ellaria.bitbucket.cli.objects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;

public class RemoteNamedEntity implements Comparable<RemoteNamedEntity> {

	protected String name;

	public RemoteNamedEntity() {
		super();
	}
	public RemoteNamedEntity(String name) {
		super();
		this.name = name;
	}
	RemoteNamedEntity(JSONObject json) {
		this(
			JsonUtils.getString(json, "name")
		);
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Names are collected in iteration order, null names included, before being joined with a
	 * comma.
	 */
	public static String getSeparatedString(Collection<? extends RemoteNamedEntity> inList) {
		
		Collection<String> list = new ArrayList<String>();
		for (RemoteNamedEntity entry : inList) {
			list.add(entry.getName());
		}
		return CliUtils.listToSeparatedString(list, ",");
	}

	/**
	 * Returns the first entry whose name equals this one ignoring case, e.g. BUG finds bug; a null
	 * list, blank name or no match gives null.
	 */
	public static RemoteNamedEntity find(String name, List<? extends RemoteNamedEntity> list) {
		
		if (list != null && StringUtils.isNotBlank(name)) {
			for (RemoteNamedEntity entry: list) {
				if (name.equalsIgnoreCase(entry.getName())) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Case-sensitive, and both names must be non-null or String.compareTo throws; e.g. Zeta sorts
	 * before alpha since uppercase letters come first.
	 */
	public int compareTo(RemoteNamedEntity object) {

		return getName().compareTo(object.getName());
	}

	
	public static Comparator<RemoteNamedEntity> comparator = new Comparator<RemoteNamedEntity>() {

		public int compare(RemoteNamedEntity o1, RemoteNamedEntity o2) {
			return o1.compareTo(o2);
		}
		
	};
}
