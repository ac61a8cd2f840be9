// Stand-in for the host product's framework (data source plug-in): a plain working replacement, PostgreSQL only.
package com.adventnet.ds;

import org.postgresql.ds.PGSimpleDataSource;

import javax.sql.DataSource;
import java.util.Properties;

public class DefaultDataSourcePlugIn {

    private final Properties props;

    public DefaultDataSourcePlugIn(Properties props) {
        this.props = props;
    }

    public DataSource getDataSource() {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(props.getProperty("url"));
        dataSource.setUser(props.getProperty("username"));
        dataSource.setPassword(props.getProperty("password"));
        return dataSource;
    }
}
