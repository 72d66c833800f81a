package com.torrotix.ubuild.web.admin.agent;

import com.google.gson.Gson;
import com.torrotix.ubuild.domain.agent.Agent;
import com.torrotix.ubuild.runtime.scripting.helpers.DateHelper;
import com.torrotix.ubuild.services.agent.AgentStatus;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class UIAgent {

    private static final Logger log = Logger.getLogger(UIAgent.class);

   /**
	 * The agent.
	 */
	private Agent agent = null;

	/**
	 * The status.
	 */
	private AgentStatus status = null;
	
	/**
	 * True if the agent is being upgrade.
	 */
	private boolean upgrading = false;
	
	/** True if the agent is queued up for upgrade */
	private boolean queuedForUpgrade = false;
	
	/**
	 * True if the agent is being restarted.
	 */
	private boolean restarting = false;
	
	/** True if the agent is queued up for restart */
	private boolean queuedForRestart = false;
	
	/** True once job activity has been set, so it is included in the JSON */
	private boolean sendJobActivity = false;
	
	/** The agent's current job activity */
	private int activeJobs = 0;
	
	
	/**
	 * Constructor.
	 * @param agent the agent.
	 * @param status the status.
	 */
	public UIAgent(Agent agent, AgentStatus status) {
	    if (log.isTraceEnabled()) {
	        log.trace("UIAgent(agent=" + agent +
	                ", status=" + status + ")");
	    }

	    this.agent = agent;
		this.status = status;
	}
	
	/**
	 * A null agent gives a null id, name and host rather than an exception.
	 */
	public Long getId() {
	    return agent == null ? null : agent.getId();
	}

	/**
	 * @return the name.
	 */
	public String getName() {
	    return agent == null ? null : agent.getName();
	}
	
	/**
	 * @return the host.
	 */
	public String getHost() {
	    return agent == null ? null : agent.getHostname();
	}
	
	/**
	 * @return the port.
	 */
	public int getPort() {
		// Always -1; no port is taken from the agent or status.
		return -1;
	}
	
	/**
	 * @return the version.
	 */
	public String getVersion() {
		return status == null ? null : status.getVersion();
	}
	
	/**
	 * @return true if online
	 */
	public boolean isOnline() {
		// A missing status is treated as offline.
		return status == null ? false : status.isOnline();
	}
	
	/**
	 * @return true if agent has an acceptable version
	 */
	public boolean isCorrectVersion() {
		// A missing status counts as not an acceptable version.
		return status == null ? false : status.isAcceptableVersion();
	}
	
	/**
	 * @return true if manual upgrade required
	 */
	public boolean isManualUpgradeRequired() {
		return status == null ? false : status.isManualUpgradeRequired();
	}

	/**
	 * @return the upgrading
	 */
	public boolean isUpgrading() {
		return upgrading;
	}

	/**
	 * @param upgrading the upgrading to set
	 */
	protected void setUpgrading(boolean upgrading) {
		this.upgrading = upgrading;
	}
    
	/**
	 * @return the queuedForUpgrade
	 */
    public boolean isQueuedForUpgrade() {
        return queuedForUpgrade;
    }

    /**
     * @param queuedForUpgrade the queuedForUpgrade to set
     */
    protected void setQueuedForUpgrade(boolean queuedForUpgrade) {
        this.queuedForUpgrade = queuedForUpgrade;
    }
    
	/**
	 * @return the restarting
	 */
	public boolean isRestarting() {
		return restarting;
	}

	/**
	 * @param restarting the restarting to set
	 */
	protected void setRestarting(boolean restarting) {
		this.restarting = restarting;
	}

	/**
	 * @return the queuedForRestart
	 */
	public boolean isQueuedForRestart() {
		return queuedForRestart;
	}

	/**
	 * @param queuedForRestart the queuedForRestart to set
	 */
	protected void setQueuedForRestart(boolean queuedForRestart) {
		this.queuedForRestart = queuedForRestart;
	}
    
	/**
	 * @param n The activity of the agent.
	 */
	public void setActiveJobs(int n) {
	    activeJobs = n;
	    // Marks job activity as set, so toJSON includes the throughput and job fields.
	    sendJobActivity = true;
	}
	
	/**
	 * @return Activity on the Agent.
	 */
	public int getActiveJobs() {
	    return activeJobs;
	}
	
	/**
	 * @return the status.
	 */
	public String getStatus() {
		// Pending upgrade or restart states take precedence over connectivity. A queued agent
		// reports its queue state even if it is offline.
		String result = null;
		if (isUpgrading()) {
			result = "Upgrading";
		}
		else if (isQueuedForUpgrade()) {
            result = "Queued For Upgrade";
        }
		else if (isRestarting()) {
			result = "Restarting";
		}
		else if (isQueuedForRestart()) {
            result = "Queued For Restart";
        }
		else {
			// The manual-upgrade check is reached only when the version is not acceptable. An
			// agent that is not online is "Offline" whatever its version.
			if (isCorrectVersion() && isOnline()) {
				result = "Online";
			}
			else if (isOnline() && isManualUpgradeRequired()) {
				result = "Online - Manual Upgrade Required";
			}
			else if (isOnline()) {
			    result = "Online - Wrong Agent Version";
			}
			else {
				result = "Offline";
			}
		}
	    return result;
	}
	

	/**
	 * Emits JSON by hand. Only name, desc and host go through Gson quoting. Unlike the getters,
	 * this reads agent directly for description, job metrics, flags and last-online time, so it
	 * needs a non-null agent.
	 */
	public String toJSON() {
		StringBuilder s = new StringBuilder();
		s.append("{");
		// The id is written unquoted, so a null id appears as the JSON literal null.
		s.append("\"id\":" +  getId() + ",");
		s.append("\"name\":").append(getQuotedValue(getName())).append(",");
		// A null description becomes "" rather than JSON null.
		s.append("\"desc\":").append(getQuotedValue(agent.getDescription())).append(",");
		s.append("\"host\":").append(getQuotedValue(getHost())).append(",");
		// A null or empty version is shown as "N/A".
		if (getVersion() != null && getVersion().length() > 0) {
			s.append("\"version\":\"" + getVersion() + "\",");
		}
		else {
			s.append("\"version\":\"N/A\",");
		}
		// These fields are sent only after setActiveJobs has been called, even with 0. All three
		// values are written as quoted strings.
		if (sendJobActivity) {
		    s.append("\"throughput\":\"" + agent.getThroughputMetric() + "\",");
		    s.append("\"activeJobs\":\"" + getActiveJobs() + "\",");
		    s.append("\"maxJobs\":\"" + agent.getMaxJobs() + "\",");
		}
		s.append("\"ignored\":" + agent.isIgnored() + ",");
		s.append("\"configured\":" + agent.isConfigured() + ",");
		s.append("\"status\":\"");
		s.append(getStatus());
		s.append("\",");
		Long lastOnlineMillis = agent.getLastOnlineTime();
		String lastOnlineString = null;
		if (lastOnlineMillis != null) {
            DateFormat df = DateHelper.getInstance().getShortDateTimeFormat();
		    // The quotes are added here so that, with no last-online time, both keys below come
		    // out as the literal null.
		    lastOnlineString = "\"" + df.format(lastOnlineMillis) + "\"";
		}
		s.append("\"lastOnline\":" + lastOnlineMillis + ",");
		s.append("\"lastOnlineString\": " + lastOnlineString);
		s.append("}");

		return s.toString();
	}
	
	protected String getQuotedValue(String value) {
		// A null value becomes "", so the result is always a quoted JSON string with escaping
		// applied.
		return new Gson().toJson(value == null ? "" : value);
	}
	
	/**
	 * Comparator for the name.
	 */
	public static class NameComparator implements Comparator<UIAgent>, Serializable {

	    private static final long serialVersionUID = 1470779245225938828L;

	    /**
		 * Constructor.
		 */
		public NameComparator() {
		}
		
		
        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
		@Override
		public int compare(UIAgent o1, UIAgent o2) {
		    UIAgent p1 = o1;
		    UIAgent p2 = o2;
		    String p1name = p1 == null ? null : p1.getName();
		    String p2name = p2 == null ? null : p2.getName();
			// A null agent or a null name sorts before any named agent. Names compare ignoring
			// case.
			if (p1name == null) {
				return p2name == null ? 0 : -1;
			}
			else if (p2name == null) {
				return 1;
			}
			
			return p1name.compareToIgnoreCase(p2name);
		}
	}
	
	
	/**
	 * Comparator for the host.
	 */
	public static class HostComparator implements Comparator<UIAgent> {
		/**
		 * Constructor.
		 */
		public HostComparator() {
		}
		
		
        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
		@Override
		public int compare(UIAgent o1, UIAgent o2) {
		    UIAgent p1 = o1;
		    UIAgent p2 = o2;
		    String p1host = p1 == null ? null : p1.getHost();
		    String p2host = p2 == null ? null : p2.getHost();
			// A null agent or a null host sorts first. Hosts compare ignoring case.
			if (p1host == null) {
				return p2host == null ? 0 : -1;
			}
			else if (p2host == null) {
				return 1;
			}
			
			return p1host.compareToIgnoreCase(p2host);
		}
	}
	
	
	/**
	 * Comparator for the version.
	 */
	public static class VersionComparator implements Comparator<UIAgent> {
		/**
		 * Constructor.
		 */
		public VersionComparator() {
		}
		
		
        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
		@Override
		public int compare(UIAgent o1, UIAgent o2) {
	        UIAgent p1 = o1;
	        UIAgent p2 = o2;
			String p1version = p1 == null ? null : p1.getVersion();
			String p2version = p2 == null ? null : p2.getVersion();
			if (p1version == null) {
				return p2version == null ? 0 : -1;
			}
			else if (p2version == null) {
				return 1;
			}
			
			// Versions compare as text, ignoring case, not numerically.
			return p1version.compareToIgnoreCase(p2version);
		}
	}
	
	
	/**
	 * Comparator for the status.
	 */
	public static class StatusComparator implements Comparator<UIAgent> {
		/**
		 * Constructor.
		 */
		public StatusComparator() {
		}
		
		
        /**
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
		@Override
		public int compare(UIAgent o1, UIAgent o2) {
	        UIAgent p1 = o1;
	        UIAgent p2 = o2;
			// getStatus never returns null, so the null branches apply only to a null UIAgent.
			String p1status = p1 == null ? null : p1.getStatus();
			String p2status = p2 == null ? null : p2.getStatus();
			if (p1status == null) {
				return p2status == null ? 0 : -1;
			}
			else if (p2status == null) {
				return 1;
			}
			
			return p1status.compareToIgnoreCase(p2status);
		}
	}
}
