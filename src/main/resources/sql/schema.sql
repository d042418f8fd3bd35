-- The repository tables (PostgreSQL).
CREATE TABLE IF NOT EXISTS preferences (
    user_login VARCHAR(255) NOT NULL,
    pref_key VARCHAR(255) NOT NULL,
    pref_value TEXT,
    PRIMARY KEY (user_login, pref_key)
);

CREATE TABLE IF NOT EXISTS plugins (
    symbolic_name VARCHAR(255) PRIMARY KEY,
    version VARCHAR(255) NOT NULL,
    jar BYTEA NOT NULL
);
