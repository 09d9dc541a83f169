/*
 * Accepts TCP connections on a port and gives each one its own RendezVousServerThread, which gets
 * the MainView and runs separately. Connected threads sit in a static map keyed by id and filled
 * through add and remove, so all instances share it. listen blocks its caller until stop clears
 * the flag and closes the socket, then stop closes every registered thread and empties the map.
 */
package translator.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import translator.MainView;

public class RendezVousServer {

    private MainView topui;
    private ServerSocket serverSocket = null;
    private boolean listening;
    /**
     * Keeps insertion order; each constructor call replaces it with a new empty map.
     */
    static LinkedHashMap clients;
    
    public RendezVousServer(MainView topui) {
        this.topui = topui;
        clients = new LinkedHashMap();
    }

    public void listen(int port) {
        listening = true;
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            System.out.println("Rendezvous server could not listen on port: " + port);
            return;
        }
        System.out.println("Rendezvous server started...");

        while (listening) {
            try {
                // accept blocks here; once stop closes the socket it throws, the message is
                // printed, and the loop ends because listening is now false.
                RendezVousServerThread rvs = new RendezVousServerThread(serverSocket.accept());
                rvs.setMainView(topui);
                rvs.start();
            } catch (IOException ex) {
                String mess = ex.getMessage();
                System.out.println("Rendezvous server: " + mess);
            }

        }
    }
    
    public LinkedHashMap getClients(){return clients;}

    /**
     * Before any server is constructed the map is null and this does nothing; a repeated id
     * replaces the earlier thread.
     */
    public static synchronized void add(String id, RendezVousServerThread rvs) {
        if (clients != null) {
            clients.put(id, rvs);
        }
    }

    public static synchronized void remove(String id) {
        if (clients != null) {
            clients.remove(id);
        }
    }

    public synchronized void stop() {
        listening = false;
        try {
            // Close the socket only when open
            if (serverSocket != null && !serverSocket.isClosed()) {
                serverSocket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Loops over a copy so that changes to the map while threads close do not disturb the
        // iteration.
        Iterator it = new ArrayList(clients.values()).iterator();
        while (it.hasNext()) {
            Object object = it.next();
            if (object != null && object instanceof RendezVousServerThread) {
                RendezVousServerThread rvs = (RendezVousServerThread) object;
                rvs.close();
            }
        }
        clients.clear();
        System.out.println("Rendezvous server stopped.");
    }
}
