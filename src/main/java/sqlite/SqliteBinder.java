/*
 * Adapts a platform SQLiteProgram to the androidx SupportSQLiteProgram interface, so code written
 * against the support API can bind parameters on a framework statement.
 */
package sqlite;

import android.database.sqlite.SQLiteProgram;

import androidx.sqlite.db.SupportSQLiteProgram;

/**
 * Forwards each SupportSQLiteProgram call unchanged to the wrapped SQLiteProgram; indexes are
 * 1-based SQLite parameter positions.
 */
class SqliteBinder implements SupportSQLiteProgram
{
    /**
     * close() closes this program itself, so the binder owns it.
     */
    private final SQLiteProgram program;

    SqliteBinder(final SQLiteProgram program)
    {
        this.program = program;
    }

    @Override
    public void bindString(final int index, final String value)
    {
        program.bindString(index, value);
    }
    @Override
    public void close()
    {
        program.close();
    }
    @Override
    public void bindLong(final int index, final long value)
    {
        program.bindLong(index, value);
    }
    @Override
    public void bindBlob(final int index, final byte[] value)
    {
        program.bindBlob(index, value);
    }
    @Override
    public void bindDouble(final int index, final double value)
    {
        program.bindDouble(index, value);
    }

    @Override
    public void bindNull(final int index)
    {
        program.bindNull(index);
    }

    @Override
    public void clearBindings()
    {
        // Resets every parameter at once, so a compiled program can be reused with fresh values.
        program.clearBindings();
    }
}
