/*
 * Keeps a local SQLite store of stations, an update log, per-table refresh dates and a search
 * history capped at ten entries per search type. Every method shares the `database` handle.
 * `openDatabase` must set it before the insert, delete and check methods run, while the
 * cursor-returning readers open it themselves when it is null. Failures are logged and swallowed:
 * callers get an empty string, null, or no change instead of an exception. Returned cursors are
 * left on their first row and must be closed by the caller. `checkDatabase` probes the expected
 * columns and rebuilds the schema through `onUpgrade` when any is missing.
 */
package feve.mobile.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import feve.mobile.ui.Coordinates;

@SuppressLint("SimpleDateFormat")
public class ScheduleDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * File name handed to `SQLiteOpenHelper` together with schema version 1.
	 */
	static private String databaseName = "Horarios.db";
	/**
	 * Shared handle, null until `openDatabase` or a lazily opening reader runs; methods that use
	 * it without a null check end in their catch block and only log.
	 */
	private SQLiteDatabase database;
	
	public ScheduleDatabaseHelper(Context context) {
		super(context, databaseName, null, 1);
	}

    /**
     * A `LIMIT 0` query yields the table's column names without reading rows, and `getColumnIndex`
     * gives -1 for an absent column; any exception, such as a missing table, also counts as false.
     */
    private boolean columnExists(SQLiteDatabase db,String tableName, String columnName) {
        try {
            Cursor c = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            int index = c.getColumnIndex(columnName);
            c.close();
            if(index != -1)
                return true;
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
	
	/**
	 * Takes the first matching row; an unknown ID or any error yields "" rather than null, so
	 * callers cannot tell the two apart.
	 */
	public String getStationName(int stationID) {
		try {
			String stationName;
			Cursor c = database.query("EstacionesFEVE", new String[]{"_id", "Nombre"}, "_id = " + String.valueOf(stationID), null, null, null, "Nombre");
			if (c.getCount() > 0) {
				c.moveToFirst();
				stationName = c.getString(c.getColumnIndexOrThrow("Nombre"));
			} else {
				stationName = "";
			}
			c.close();
			return stationName;
			
		} catch (Exception ex) {
			Log.e("DataBaseHelper", "Error en getNombreEstacion " + ex.getMessage());
			return "";
		}
	}
	
	/**
	 * `getWritableDatabase` creates the file and runs `onCreate` on first use.
	 */
	public void openDatabase() {
		database = getWritableDatabase();
	}
	
	/**
	 * Coordinates are stored as strings and parsed back to doubles by `getStationCoordinates`. A
	 * duplicate `_id` makes `SQLiteDatabase.insert` return -1 instead of throwing, so that case is
	 * not logged here.
	 */
	public void insertStation(int ID, String Name, String Lat, String Lon) {
		try {
			ContentValues values = new ContentValues();
			values.put("_id", ID);
			values.put("Nombre", Name);
			values.put("Latitud", Lat);
			values.put("Longitud", Lon);
			database.insert("EstacionesFEVE", null, values);
		} catch (Exception ex) {
			Log.e("DatabaseHelper", "Error en insertarEstacionFEVE: " + ex.getMessage());
		}
	}
	
	/**
	 * The date is stored as yyyy-MM-dd in the device time zone; `getLastUpdateDate` picks the
	 * newest row by sorting these strings, which matches chronological order for this format.
	 */
	public void insertUpdate(String desc) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			Date currentDate = new Date();
			ContentValues values = new ContentValues();
			values.put("Descripcion", desc);
			values.put("Fecha", formatter.format(currentDate));
			database.insert("Actualizaciones", null, values);

		} catch (Exception ex) {
			Log.e("DatabaseHelper", "Error en setFechaUltimaActualizacion: " + ex.getMessage());
		}
	}
	
	/**
	 * Records a search unless an identical one of the same type exists (type 1 origin only, type 2
	 * origin and destination). At most one row is deleted per call to hold ten per type: with ten
	 * type-2 rows, the one with the earliest `Fecha` is removed, then the new row brings the count
	 * back to ten.
	 */
	@SuppressLint("SimpleDateFormat")
	public void insertSearch(String oID, String dID, int busType) {
		try {
			// Si la busqueda ya existe no hacer nada
			// (tipo 1: solo origen, tipo 2: origen y destino)
			Cursor c = null;
			// Any type other than 1 or 2 leaves `c` null, so `getCount` throws, the catch logs it,
			// and nothing is stored.
			switch (busType) {
			case 1:
				c = database.query("HistoricoBusquedas", new String[]{"_id"}, "TipoBusqueda = " + String.valueOf(busType) + 
						" AND IDOrigen = " + oID, null, null, null, "Fecha");
				break;
			case 2:
				c = database.query("HistoricoBusquedas", new String[]{"_id"}, "TipoBusqueda = " + String.valueOf(busType) + 
						" AND IDOrigen = " + oID + " AND IDDestino = " + dID, null, null, null, "Fecha");
				break;
			}
			boolean exists = c.getCount() > 0;
			c.close();
			if (exists) return;

			// Se debe borrar por historico de busquedas lleno
			c = database.query("HistoricoBusquedas", new String[]{"_id"}, "TipoBusqueda = " + String.valueOf(busType), null, null, null, "Fecha");
			if (c.getCount() >= 10) {
				c.moveToFirst();
				int oldestId = c.getInt(c.getColumnIndex("_id"));
				database.delete("HistoricoBusquedas", "_id="+String.valueOf(oldestId), null);
			}		
			c.close();

			ContentValues values = new ContentValues();
			values.put("IDOrigen", oID);
			// Type-1 rows keep `IDDestino` NULL, which is why their duplicate check ignores it.
			if (busType == 2) {
				values.put("IDDestino", dID);
			}
			values.put("TipoBusqueda", busType);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date currentDate = new Date();
			values.put("Fecha", formatter.format(currentDate));
			database.insert("HistoricoBusquedas", null, values);
			
		} catch (Exception ex) {
			Log.e("DatabaseHelper", "Error en insertarBusqueda: " + ex.getMessage());
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	public void updateTableDate(String Tabla, Date d) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String query = "UPDATE EstadoTablas SET Fecha = '" + formatter.format(d) + "' WHERE Tabla LIKE '" + Tabla + "'";
			Log.e("", query);
			database.execSQL(query);
		}
		catch (Exception ex) {
			Log.e("DatabaseHelper","Error en setFechaUltimaActualizacion: " + ex.getMessage());
		}
	}
	
	/**
	 * Accent folding is applied only to the column, so filter "Leon" finds "León", but an accented
	 * filter finds no accented name. A null filter becomes "%%" and matches every station. Returns
	 * null when the handle cannot be opened or the query fails.
	 */
	public Cursor getStationsByName(String filtro) {
		Cursor c = null;
		try {
			if (database == null) this.openDatabase();
		}
		catch (Exception ex) { }


		if((database != null) && (database.isOpen()))
		{
			try {
				String nombre = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(Nombre, 'á', 'a'), 'é','e'), 'í', 'i'), 'ó', 'o'), 'ú','u'), 'Á','A'), 'É','E'), 'Í','I'), 'Ó','O'), 'Ú','U'), 'Ü','U')";
				nombre += " LIKE ?";
				c = database.query("EstacionesFEVE", new String[]{"_id", "Nombre"}, nombre,
						new String[]{"%" + ((filtro == null) ? "" : filtro) + "%"}, null, null, "Nombre");
			} catch (Exception ex) {
				Log.e("DataBaseHelper", "Error en getEstacionesPorNombre " + ex.getMessage());
			}
		}
		if (c != null) c.moveToFirst();
		return c;
	}

	/**
	 * Returns null when the ID has no row or a stored coordinate does not parse as a double; the
	 * finally block closes the cursor on every path.
	 */
	public Coordinates getStationCoordinates(int stationID) {
		Cursor cursor = null;
		try {
			Coordinates item = null;
			cursor = database.query("EstacionesFEVE",new String[]{"_id", "Nombre", "Latitud","Longitud"}, "_id = " + String.valueOf(stationID), null, null, null, "Nombre");
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				item = new Coordinates();
				item.latitude = Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("Latitud")));
				item.longitude =Double.parseDouble(cursor.getString(cursor.getColumnIndexOrThrow("Longitud")));
			}
			return item;
		} catch (Exception ex) {
			Log.e("DataBaseHelper", "Error en getCoordenadaEstacion " + ex.getMessage());
			return null;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Each check runs only if the previous one passed, so the first missing column ends the chain.
	 * `Actualizaciones` is not probed. With a null handle, `columnExists` returns false and the
	 * `onUpgrade` call fails inside its own catch, so nothing is rebuilt.
	 */
	public void checkDatabase() {
		boolean dbOk = false;
		try {
        	dbOk = columnExists(database, "EstacionesFEVE", "_id");
        	if (dbOk) dbOk = columnExists(database, "EstacionesFEVE", "Nombre");
        	if (dbOk) dbOk = columnExists(database, "EstacionesFEVE", "Latitud");
        	if (dbOk) dbOk = columnExists(database, "EstacionesFEVE", "Longitud");
        	if (dbOk) dbOk = columnExists(database, "EstadoTablas", "_id");
        	if (dbOk) dbOk = columnExists(database, "EstadoTablas", "Tabla");
        	if (dbOk) dbOk = columnExists(database, "EstadoTablas", "Fecha");
        	if (dbOk) dbOk = columnExists(database, "HistoricoBusquedas", "_id");
        	if (dbOk) dbOk = columnExists(database, "HistoricoBusquedas", "IDOrigen");
        	if (dbOk) dbOk = columnExists(database, "HistoricoBusquedas", "IDDestino");
        	if (dbOk) dbOk = columnExists(database, "HistoricoBusquedas", "TipoBusqueda");
        	if (dbOk) dbOk = columnExists(database, "HistoricoBusquedas", "Fecha");
		} catch (Exception ex) {
			Log.e("DatabaseHelper", "Error en checkDB:" + ex.getMessage());
			dbOk = false;
		}
        
        if (!dbOk) {
        	try {
        		this.onUpgrade(database, 0, 0);
        	}
        	catch (Exception ex) {
        		Log.e("DatabaseHelper", "Error en checkDB:" + ex.getMessage());
        	}
        } 
	}
	
	
	/**
	 * Type 1 lists origin names; type 2 builds `Busqueda` as "Origin-Destination". Both list
	 * newest first. Inner joins drop history rows whose station IDs are absent from
	 * `EstacionesFEVE`, for example after `clearStations`. Any other `tipo` leaves the SQL empty.
	 */
	public Cursor getSearches(int tipo) {
		Cursor c = null;
		
		String sql = "";
		try {
			switch(tipo) {
			case 1:
				sql = "SELECT HB._id, HB.IDOrigen, EO.Nombre AS NombreOrigen, EO.Nombre AS Busqueda ";
				sql += "FROM HistoricoBusquedas HB JOIN EstacionesFEVE EO ON HB.IDOrigen = EO._id ";
				sql += "WHERE TipoBusqueda = " + Integer.toString(1) + " ";
				sql += "ORDER BY HB.Fecha DESC";
				break;
				
			case 2:
				sql = "SELECT HB._id, HB.IDOrigen, EO.Nombre AS NombreOrigen, HB.IDDestino, ED.Nombre AS NombreDestino, EO.Nombre || '-' || ED.Nombre AS Busqueda ";
				sql += "FROM HistoricoBusquedas HB JOIN EstacionesFEVE EO ON HB.IDOrigen = EO._id JOIN EstacionesFEVE ED ON HB.IDDestino=ED._id ";
				sql += "WHERE TipoBusqueda = " + Integer.toString(2) + " ";
				sql += "ORDER BY HB.Fecha DESC";
				break;
			}
			
			try {
				if (database == null) this.openDatabase();
			}
			catch (Exception ex) { }

			if((database != null) && (database.isOpen())) {
				try {
					c = database.rawQuery(sql, null);
				} catch (Exception ex) {
					Log.e("DataBaseHelper", "Error en getBusquedas: " + ex.getMessage());
				}
			}

			if (c != null) c.moveToFirst();
		} catch (Exception ex) {
			Log.e("DataBaseHelper", "Error en getBusquedas: " + ex.getMessage());
		}
		
		return c;
	}
	
	/**
	 * Creates `EstadoTablas` if absent and seeds one 'Estaciones' row dated 1900-01-01 when none
	 * matches, the same row `onCreate` seeds.
	 */
	public void ensureStateTable() {
		try {
			if (database == null) this.openDatabase();
		}
		catch (Exception ex) { }

		if(database.isOpen()) {
			// Crear la tabla si no existe
			try {
				String sql = "CREATE TABLE IF NOT EXISTS EstadoTablas (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , Tabla VARCHAR, Fecha DATETIME)";
				database.execSQL(sql);

				// Comprobar los registros
				sql = "select count(*) from EstadoTablas where Tabla LIKE 'Estaciones'";
				Cursor cursor = database.rawQuery(sql, null);
				cursor.moveToFirst();

				int count = cursor.getInt(0);
				cursor.close();

				if (count == 0) {
					sql = "INSERT INTO EstadoTablas(Tabla,Fecha) VALUES('Estaciones','1900-01-01')";
					database.execSQL(sql);
				}

			} catch (Exception ex) {
				Log.e("DatabaseHelper", "Error en checkTablaEstadoEstaciones:" + ex.getMessage());
			}
		}
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}

		super.close();
	}
	
	
	@SuppressLint("SimpleDateFormat")
	public Date getLastUpdateDate() {
		try {
			Cursor c = null;
			String fecha = "";
			try {
				if (database == null) this.openDatabase();
			}
			catch (Exception ex) { }


			if((database != null) && (database.isOpen())) {
				try {
					c = database.query("Actualizaciones", new String[]{"_id", "Fecha"}, null, null, null, null, "Fecha DESC");
				} catch (Exception ex) {
					Log.d("DataBaseHelper", "Error al hacer consulta estaciones. " + ex.getMessage());
				}
			}
			if (c != null ) {
				c.moveToFirst();
				fecha = c.getString(c.getColumnIndexOrThrow("Fecha"));
				c.close();
			}

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.parse(fecha);

		}
		catch (Exception ex) {
			Log.e("DatabaseHelper", "Error al obtener fecha de actualizacion: " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Clears only the history of the given search type; the other type is kept.
	 */
	public void deleteSearches(int tipo) {
		try {
			String sql = "DELETE FROM HistoricoBusquedas WHERE TipoBusqueda = " + Integer.toString(tipo);
			database.execSQL(sql);
		} catch (Exception ex) {
			Log.e("DatabaseHelper", "Error en borrarHistorialBusquedas: " + ex.getMessage());
		}
	}
	
	/**
	 * Rows are ordered by `Tabla`. The cursor is null when the handle cannot be opened or the
	 * query fails.
	 */
	public Cursor getTableStates() {
		Cursor c = null;
		try {
			if (database == null) {
				this.openDatabase();
			}
		}
		catch (Exception ex) { }

		if((database != null) && (database.isOpen())) {
			try {
				c = database.query("EstadoTablas", new String[]{"_id", "Tabla", "Fecha"}, null, null, null, null, "Tabla");
			} catch (Exception ex) {
				Log.d("DataBaseHelper", "Error al hacer consulta estado tablas. " + ex.getMessage());
			}
		}
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	/**
	 * History rows stay in place but vanish from `getSearches` until their station IDs are
	 * inserted again.
	 */
	public void clearStations() {
		try {
			database.execSQL("DELETE FROM EstacionesFEVE");
		} catch (Exception ex) {
			Log.e("DatabaseHelper", "Error en vaciarBaseDatos: " + ex.getMessage());
		}
	}

	/**
	 * Returns null both on failure and on an empty table. The columns are listed with `Longitud`
	 * before `Latitud`, so callers should read them by name.
	 */
	public Cursor getStations() {
		Cursor c = null;
		try {
			if (database == null) this.openDatabase();
		}
		catch (Exception ex) { }

		if((database != null) && (database.isOpen()))
		{
			try {
				c = database.query("EstacionesFEVE", new String[]{"_id", "Nombre", "Longitud","Latitud"}, null, null, null, null, "Nombre");
			}
			catch (Exception ex) {
				Log.e("DataBaseHelper", "Error en getEstacionesFEVE: " + ex.getMessage());
				return null;
			}

			if (c.getCount() > 0) {
				c.moveToFirst();
			} else {
				c = null;
			}
		}
		return c;
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {
        try
        {
            String sql = "CREATE TABLE IF NOT EXISTS Actualizaciones (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , Descripcion VARCHAR, Fecha DATETIME)";
            db.execSQL(sql);
            sql = "CREATE TABLE IF NOT EXISTS EstacionesFEVE (_id INTEGER PRIMARY KEY  NOT NULL , Nombre VARCHAR, Latitud VARCHAR, Longitud VARCHAR)";
            db.execSQL(sql);            
			sql = "CREATE TABLE IF NOT EXISTS HistoricoBusquedas (_id INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , IDOrigen INT, IDDestino INT, TipoBusqueda INT, Fecha DATETIME)";                
            db.execSQL(sql);
            sql="CREATE TABLE IF NOT EXISTS EstadoTablas (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , Tabla VARCHAR, Fecha DATETIME)";
            db.execSQL(sql);
            // Seeds the state row, unless it survived a rebuild, and one update row with dates
            // before any real ones, so getLastUpdateDate has a row to read.
            sql="INSERT INTO EstadoTablas(Tabla,Fecha) SELECT 'Estaciones','1900-01-01' WHERE NOT EXISTS (SELECT 1 FROM EstadoTablas WHERE Tabla LIKE 'Estaciones')";
            db.execSQL(sql);
            sql="INSERT INTO Actualizaciones(Descripcion,Fecha) VALUES('Primera instalacion','1900-01-01')";
            db.execSQL(sql);

            Log.d("DatabaseHelper", "onCreate: se crea la base de datos");
        }
        catch (Exception ex) {
        	Log.e("DatabaseHelper","Error en onCreate:" + ex.getMessage());
        }
    }
	
	@Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {
        try
        {
            db.execSQL("DROP TABLE IF EXISTS Actualizaciones");
	        db.execSQL("DROP TABLE IF EXISTS EstacionesFEVE");
            db.execSQL("DROP TABLE IF EXISTS Municipios");
            db.execSQL("DROP TABLE IF EXISTS Poblaciones");
            db.execSQL("DROP TABLE IF EXISTS Provincias");
            db.execSQL("DROP TABLE IF EXISTS HistoricoBusquedas");
            db.execSQL("DROP TABLE IF EXISTS EstacionesRENFE");
            db.execSQL("DROP TABLE IF EXISTS DescargasFTP");
            this.onCreate(db);
            
            Log.d("DatabaseHelper", "onUpgrade: se crea la base de datos");
        }
        catch (Exception ex)
        {
        	Log.e("DatabaseHelper","Error en onUpgrade:" + ex.getMessage());
        }
    }
}
