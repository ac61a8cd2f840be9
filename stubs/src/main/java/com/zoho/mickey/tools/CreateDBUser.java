// Stand-in for the host product's framework (database user creation contract): a plain working replacement, PostgreSQL only.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

public interface CreateDBUser {

    void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword,
                    String user, String password, String tablespace) throws Exception;
}
