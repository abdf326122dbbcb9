/*
 * JPA entity recording one stored file under its uid key, with its name, type, module, tenant, URL
 * and timestamp. setId and setuid both write the uid. Type, module, tenant and date can be set
 * here but have no getters.
 */
package net.garvolor.tenant.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class DFSFile {

	@Id
	private String uid;
	private String name;
	private String type;
	private String moudle;
	private String tenant;
	private String url;
	@Temporal(TemporalType.TIMESTAMP)
	private Date date;

	public void setId(String id) {
		this.uid = id;
	}

	public void setuid(String uid) {
		this.uid = uid;
	}

	public String getuid() {
		return uid;
	}

	public void setname(String name) {
		this.name = name;
	}

	public String getname() {
		return name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setmoudle(String moudle) {
		this.moudle = moudle;
	}

	public void settenant(String tenant) {
		this.tenant = tenant;
	}

	public void seturl(String url) {
		this.url = url;
	}

	public String geturl() {
		return url;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
