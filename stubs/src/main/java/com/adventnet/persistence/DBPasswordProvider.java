// Stand-in for the host product's framework (database password provider): a plain working replacement, PostgreSQL only.
package com.adventnet.persistence;

public class DBPasswordProvider {

    public String getPassword(String encrypted) {
        return encrypted;
    }
}
