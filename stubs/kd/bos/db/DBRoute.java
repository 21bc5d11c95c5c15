// Stand-in for the host platform: names the database a statement runs on.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute qing = new DBRoute("qing");

    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
