/*
 * Creates, looks up, lists and soft-deletes Server records through the Hibernate session inherited
 * from DatabaseFactory, and reports the ds_server security resources used for team mapping. Both
 * lookups exclude rows with a nonzero ghostedDate and apply the entity's read permission. Deletion
 * only stamps ghostedDate, so deleted rows stay in the table but drop out of these queries.
 */
package com.torrotix.ds.subsys.deploy.server;

import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;

public class ServerFactory extends DatabaseFactory implements SecurableFactory {
    public Server createServer(ServerId serverId, URI serverUri) {
        final String name = Server.getDefaultName(serverId, serverUri);
        // The security resource is created under the default name before the Server constructor
        // validates the URI.
        final SecurityResource resource = createResourceForSecuredWithoutTeams(Server.class, name);
        final Server server = new Server(name, serverId, serverUri, resource);
        getSession().save(server);
        return server;
    }

    public Server getServerForServerId(ServerId serverId) {
        final Query q = getSession().createQuery("from Server where serverId=:serverId and ghostedDate = :ghostedDate");
        q.setParameter("serverId", serverId);
        q.setParameter("ghostedDate", Long.valueOf(0));
        // uniqueResult returns null when no live row matches and throws if more than one does;
        // assertRead runs only when a row is found.
        final Server server = (Server) q.uniqueResult();
        if (server != null) {
            server.assertRead();
        }
        return server;
    }

    public List<Server> getServers() {
        final Query q = getSession().createQuery("from Server where ghostedDate = :ghostedDate");
        q.setParameter("ghostedDate", Long.valueOf(0));
        final List<Server> result = new ArrayList<Server>();
        // Unreadable servers are left out silently rather than raising an error, so the result may
        // be empty even when live rows exist.
        for (Server s : (List<Server>) q.list()) {
            if (s.hasRead()) {
                result.add(s);
            }
        }
        return result;
    }

    public void deleteServer(Server server) {
        // The permission check runs before the stamp, so a refused delete leaves ghostedDate at 0.
        server.assertAction("Delete");
        server.setGhostedDate(System.currentTimeMillis());
    }

    @Override
    public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
        // "ds_server" must match the @Table name on Server for these retrievers to find its
        // resources.
        return new GhostableDBMappedSecurityResourceRetriever("ds_server").retrieveMappedSecurityResources(teamParam);
    }

    @Override
    public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role,
            String nameFilterString) {
        return new GhostableDBUnmappedSecurityResourceRetriever("ds_server")
            .retrieveUnmappedSecurityResources(team, role, nameFilterString);
    }
}
