package cluster;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;

/**
 * Finds the cluster's nodes through one known node and holds a single JedisCluster over them,
 * which pools its node connections itself and may be shared by several managers.
 */
public class ClusterObserver {

    private final Logger            logger;
    private final String            host;
    private final int               port;
    private final JedisClientConfig clientConfig;
    private JedisCluster            jedisCluster;

    public ClusterObserver(final String host, final int port, final String password) {
        this.host = host;
        this.port = port;
        this.clientConfig = DefaultJedisClientConfig.builder().password(password).build();
        this.logger = LoggerFactory.getLogger("ClusterObserver[" + host + ":" + port + "]");
    }

    /**
     * Reads CLUSTER NODES from the known node. A later call keeps the connection already open, so
     * managers sharing this observer are not disturbed.
     */
    public synchronized void loadClusterNodes() {
        if (this.jedisCluster != null) {
            return;
        }
        final Set<HostAndPort> nodes = new HashSet<>();
        try (Jedis jedis = new Jedis(new HostAndPort(this.host, this.port), this.clientConfig)) {
            // Each line reads "<id> <ip>:<port>@<cluster bus port> <flags> ..."
            for (final String line : jedis.clusterNodes().split("\n")) {
                nodes.add(HostAndPort.from(line.split(" ")[1].split("@")[0]));
            }
        }
        this.logger.debug("Cluster nodes loaded: {}", nodes);
        this.jedisCluster = new JedisCluster(nodes, this.clientConfig);
    }

    public JedisCluster getClusterConnection() {
        return this.jedisCluster;
    }

    /**
     * Nothing to hand back: the one JedisCluster stays open and returns its node connections to
     * its own pools.
     */
    public void freeClusterConnection(final JedisCluster jedisCluster) {
    }
}
