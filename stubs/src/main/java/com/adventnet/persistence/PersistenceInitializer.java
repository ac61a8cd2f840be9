// Stand-in for the host product's framework (persistence initializer): a plain working replacement, PostgreSQL only.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.DefaultDataSourcePlugIn;

import java.util.Properties;

public class PersistenceInitializer {

    public static DBAdapter createDBAdapter(Properties props) {
        return new DBAdapter();
    }

    public static DefaultDataSourcePlugIn createDataSourcePlugIn(String className, Properties props) throws Exception {
        Class<?> pluginClass = Thread.currentThread().getContextClassLoader().loadClass(className);
        return (DefaultDataSourcePlugIn) pluginClass.getConstructor(Properties.class).newInstance(props);
    }
}
