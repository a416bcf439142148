/*
 * Starts an embedded Apache FtpServer for the tests. It has one listener bound to loopback on a
 * port the system picks, and one user with write permission whose home is the given folder. The
 * caller's Ftplet is hooked in under the name test, so it sees every command. Callers run start
 * first, then ask port for the port actually bound, because the configured port is zero.
 */
package unlimited.ftp;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer in-process on a free loopback port: user demo, password secret, home folder home */
class TestFtpServer {

    static FtpServer start(Path home, Ftplet ftplet) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 leaves the choice of a free port to the operating system, so tests running side
        // by side don't collide.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("demo");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // WritePermission is what lets the user store files and create folders; without it uploads
        // and folder creation would be refused.
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        // Map.of gives an unmodifiable map, so it is copied into a HashMap before being handed to
        // the factory.
        factory.setFtplets(new HashMap<>(Map.of("test", ftplet)));
        FtpServer server = factory.createServer();
        // The server is running when returned; the caller owns it and must stop it.
        server.start();
        return server;
    }

    static int port(FtpServer server) {
        // The cast and the listener name default tie this to start; the port read here is the real
        // one only once start has run.
        return ((DefaultFtpServer) server).getListener("default").getPort();
    }
}
