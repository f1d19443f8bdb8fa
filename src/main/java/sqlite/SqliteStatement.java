/*
 * Extends the binder with the statement's execute and single-value query calls, each forwarded to
 * one framework SQLiteStatement.
 */
package sqlite;

import android.database.sqlite.SQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

class SqliteStatement extends SqliteBinder implements SupportSQLiteStatement
{
    private final SQLiteStatement statement;

    SqliteStatement(final SQLiteStatement statement)
    {
        super(statement);
        // The same object given to super is kept here with its full type, because the base class
        // holds it only as a SQLiteProgram.
        this.statement = statement;
    }

    @Override
    public void execute()
    {
        statement.execute();
    }

    @Override
    public long executeInsert()
    {
        return statement.executeInsert();
    }

    @Override
    public int executeUpdateDelete()
    {
        return statement.executeUpdateDelete();
    }

    @Override
    public long simpleQueryForLong()
    {
        return statement.simpleQueryForLong();
    }

    @Override
    public String simpleQueryForString()
    {
        return statement.simpleQueryForString();
    }
}
