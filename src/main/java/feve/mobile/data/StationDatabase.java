/*
 * Static facade that joins the local schedule database and the remote ServiciosWeb service for the
 * app's screens. openDatabase must run first: it creates the shared ScheduleDatabaseHelper that
 * every other method uses, then refreshes the station table when the service reports a newer
 * update date than the stored one. The fetch methods call the service once and retry up to three
 * times while ServiciosWeb.isError() stays true, sleeping one second after each retry, so they
 * block the calling thread. Table dates stored with setTableDate are what getTableDate and
 * isStationsOutdated compare against later.
 */
package feve.mobile.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.util.Log;

import feve.mobile.ui.Coordinates;
import feve.mobile.ui.DialogContent;
import feve.mobile.ui.Horario;
import feve.mobile.ui.Parada;
import feve.mobile.ui.SearchParams;
import feve.mobile.ui.ServiceInfo;
import feve.mobile.ui.Station;
import feve.mobile.ui.Train;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class StationDatabase
{
	public static String serviceVersion = "";

	public static Train[] trains;
	// Written by LocationTracker whenever a fix arrives; it stays null until the first one.
	public static Coordinates currentPosition;

	public static Vector<Train> nearbyTrains;
	public static Vector<Train> primaryTrains;

	// Accumulates transfer timings and errors from updateStations across calls; nothing shown here
	// ever clears it.
	private static String log = "";
	public static Vector<Station> nearbyStations;

	private static boolean serviceFlag;
	private static ScheduleDatabaseHelper database;
	// Appended to an 8-character date string to form the daily AES key in fetchTrainPositions, so
	// its length sets the key size; 8 characters here give a 16-byte AES-128 key.
	private static String keyPrefix = "CHANGEME";

	// Returns null on any database error; otherwise the caller owns the cursor and must close it.
	public static Cursor getStationsCursor()
	{
		Cursor cursor;

		try
		{
			cursor = database.getStations();
		}
		catch (Exception ex)
		{
			Log.e("Datos", "Error GetEstacionesFEVE: " + ex.getMessage());
			return null;
		}

		return cursor;
	}

	public static Date getTableDate(String table)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		// Starts at the 1900-01-01 sentinel, so a table with no stored row compares as older than
		// any later date.
		Date date = new Date();
		Cursor cursor;

		try
		{
			date = dateFormat.parse("1900-01-01");
		}
		catch (ParseException e1)
		{
			e1.printStackTrace();
		}

		cursor = database.getTableStates();

		if (cursor != null && cursor.getCount() > 0)
		{
			for (int i = 0; i < cursor.getCount(); i++)
			{
				cursor.moveToPosition(i);

				// Every matching row is parsed, so if a table appears more than once the last row
				// wins; an unparsable date keeps the previous value.
				if (cursor.getString(cursor.getColumnIndex("Tabla")).equals(table))
				{
					try
					{
						date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("Fecha")));
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}

					Log.d("", "Fecha db " + cursor.getString(cursor.getColumnIndex("Fecha")));
				}
			}
		}

		// A null cursor from getTableStates makes close throw; the exception is caught here, so
		// the sentinel date is still returned.
		try
		{
			cursor.close();
		}
		catch (Exception ex)
		{
			Log.d("Datos", "Error cursor " + ex.getMessage());
		}

		return date;
	}

	public static void storeSearch(String origen, String destino, int search)
	{
		database.insertSearch(origen, destino, search);
	}

	public static void setTableDate(String table, Date date)
	{
		database.updateTableDate(table, date);
	}

	public static boolean openDatabase(Context context)
	{
		boolean result;
		try
		{
			database = new ScheduleDatabaseHelper(context);
			database.openDatabase();
			database.checkDatabase();

			database.ensureStateTable();

			Date databaseDate, serviceDate;
			databaseDate = database.getLastUpdateDate();
			serviceDate = ServiciosWeb.getFechaUltimaActualizacionSW();
			serviceVersion = ServiciosWeb.getVersion();

			// Only a strictly newer service date triggers a station refresh; equal dates count as
			// up to date.
			if (serviceDate.compareTo(databaseDate) > 0)
			{
				result = updateStations(context);
			}
			else
			{
				result = true;
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a failed web call, yields false, but database has already
			// been assigned if the helper was created.
			Log.e("Datos", "Error al cargar la base de datos: " + ex.getMessage());
			return false;
		}

		return result;
	}

	public static Station[] fetchStations(int provinceId)
	{
		Station[] stations;
		stations = ServiciosWeb.getEstaciones(provinceId);

		int attempts = 0;

		// Up to four calls in total; the sleep follows each retry, so there is no pause before the
		// first retry and a one-second pause after the last.
		while (attempts < 3 && ServiciosWeb.isError())
		{
			attempts++;

			stations = ServiciosWeb.getEstaciones(provinceId);

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				Log.e("Datos", "Error en getEstacionesFEVEWS: " + ex.getMessage());
			}

			Log.d("Datos", "Error en getEstacionesFEVEWS. Reintentando");
		}

		return stations;
	}

	public static Horario[] fetchSchedules(int id_origin, int id_destination, Date date)
	{
		// The service receives dates in dd/MM/yyyy form, the same form fetchStops uses.
		String fecha = DateFormat.format("dd/MM/yyyy", date).toString();

		Horario[] horarios = ServiciosWeb.getHorarios(id_origin, id_destination, fecha);

		int intentos = 0;

		while (intentos < 3 && ServiciosWeb.isError())
		{
			intentos++;

			horarios = ServiciosWeb.getHorarios(id_origin, id_destination, fecha);
			serviceFlag = ServiciosWeb.lastSuccess;

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				Log.e("Datos", "Error en getHorariosFEVE: " + ex.getMessage());
			}

			Log.d("Datos", "Error en getHorariosFEVE. Reintentando");
		}

		return horarios;
	}

	public static Parada[] fetchStops(String id_train, String id_service, Date date)
	{
		String dateS = DateFormat.format("dd/MM/yyyy", date).toString();

		// A non-numeric train id throws NumberFormatException, which is not caught here.
		int nTren = Integer.parseInt(id_train);
		int nServicio = 0;

		Parada[] stops;

		// A null service id is sent as 0.
		if (id_service != null)
		{
			nServicio = Integer.parseInt(id_service);
		}

		stops = ServiciosWeb.getParadasFecha(nTren, nServicio, dateS);

		int attempts = 0;

		while (attempts < 3 && ServiciosWeb.isError())
		{
			attempts++;
			stops = ServiciosWeb.getParadasFecha(nTren, nServicio, dateS);

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				Log.e("Datos", "Error en getParadasFEVE: " + ex.getMessage());
			}

			Log.d("Datos", "Error en getParadasFEVE. Reintentando");
		}

		return stops;
	}

	@SuppressLint("DefaultLocale")
	public static Train[] fetchTrainPositions(int id_station, int nMinutes)
	{
		// This local shadows the static trains field, which the method leaves untouched.
		Train[] trains = null;
		Coordinates coordinates = null;

		Date date = new Date();
		// Day, four-digit year and month make an 8-character string, so the key changes daily and
		// follows the device clock.
		SimpleDateFormat fechaF = new SimpleDateFormat("ddyyyyMM");
		String cadenaFecha = fechaF.format(date);

		String key = cadenaFecha + StationDatabase.keyPrefix;

		AesCipher aes = new AesCipher(key);

		// Zero-padded to fixed widths: station 42 and 30 minutes give FVPOS000420030, 14 bytes
		// that encrypt to 16 and then to 24 Base64 characters; larger values widen the text
		// instead of being cut.
		String idEstacion = String.format("%05d", id_station);
		String minutes = String.format("%04d", nMinutes);

		String encript = "FVPOS" + idEstacion + minutes;

		String result = aes.encryptToString(encript.getBytes()); // EMPAQUETADO

		trains = ServiciosWeb.getPosicionTrenesEstacion(result);

		int attempts = 0;

		while (attempts < 3 && ServiciosWeb.isError())
		{
			attempts++;
			trains = ServiciosWeb.getPosicionTrenesEstacion(result);

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				Log.e("Datos", "Error en getPosicionTrenesEstacionWS: " + ex.getMessage());
			}

			Log.d("Datos", "Error en getPosicionTrenesEstacionWS. Reintentando");
		}

		if (trains != null)
		{
			try
			{
				// A failed lookup leaves coordinates null, and the trains are then returned with
				// the positions the service sent.
				coordinates = database.getStationCoordinates(id_station);
			}
			catch (Exception ex)
			{
			}

			if (coordinates != null)
			{
				for (int i = 0; i < trains.length; i++)
				{
					// Stopped trains take the position of the station
					if (trains[i].kind == 0)
					{
						trains[i].latitude = Double.toString(coordinates.latitude);
						trains[i].longitude = Double.toString(coordinates.longitude);
					}
				}
			}
		}

		return trains;
	}

	public static DialogContent fetchTariff(int id_origin, int id_destination)
	{
		DialogContent content;

		content = ServiciosWeb.getTarifas(id_origin, id_destination);

		int intentos = 0;

		while (intentos < 3 && ServiciosWeb.isError())
		{
			intentos++;

			content = ServiciosWeb.getTarifas(id_origin, id_destination);

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				Log.e("Datos", "Error en getTarifaFEVE: " + ex.getMessage());
			}

			Log.d("Datos", "Error en getTarifaFEVE. Reintentando");
		}

		return content;
	}

	public static String getStationName(int id)
	{
		return database.getStationName(id);
	}

	public static Date getTableModifDate(String table)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date();
		SearchParams[] pTablas;
		try
		{
			date = dateFormat.parse("1900-01-01");
		}
		catch (ParseException e1)
		{
			e1.printStackTrace();
		}

		pTablas = ServiciosWeb.getFechaModificacionTablas();

		int attempts = 0;

		while (attempts < 3 && ServiciosWeb.isError())
		{
			attempts++;

			pTablas = ServiciosWeb.getFechaModificacionTablas();

			try
			{
				Thread.sleep(1000);
			}
			catch (Exception ex)
			{
				Log.e("Datos", "Error en getFechaModifTablaWS: " + ex.getMessage());
			}

			Log.d("Datos", "Error en getFechaModifTablaWS. Reintentando");
		}

		// The first remote entry whose name matches wins; with no match or no reply, the
		// 1900-01-01 sentinel is returned.
		if (pTablas != null)
		{
			for (int i = 0; i < pTablas.length; i++)
			{
				if (pTablas[i].getName().equals(table))
					return pTablas[i].getDate();
			}
		}

		return date;
	}

	public static boolean updateStations(Context context)
	{
		Station[] estaciones;
		DecimalFormat format;
		Date fecha;

		try
		{
			format = new DecimalFormat("#.##");
			estaciones = fetchStations(0);

			// Shows milliseconds as seconds and bytes as kilobytes with up to two decimals, in the
			// default locale's format; for example, 1534 ms and 2560 bytes give 1.53 segundos and
			// 2.5KB.
			log += "Estaciones FEVE: " + format.format(ServiciosWeb.getDuracion() / 1000.0) + " segundos - " + format.format(ServiciosWeb.getBytesRecibidos() / 1024.0) + "KB";
			log += "\n";

			// Old rows are replaced only when the service answered without error; clearing comes
			// before the inserts, so an exception mid-loop leaves a partial table and returns
			// false.
			if (estaciones != null && !ServiciosWeb.isError())
			{
				database.clearStations();

				for (int i = 0; i < estaciones.length; i++)
				{
					database.insertStation(estaciones[i].id, estaciones[i].name, estaciones[i].latitude, estaciones[i].longitude);
				}

				fecha = ServiciosWeb.getFechaUltimaActualizacion();
				Log.d("", "Guardar fecha " + fecha.toString());
				// This stored date is the one that isStationsOutdated later compares with the
				// service's update date.
				setTableDate("Estaciones", fecha);
				database.insertUpdate("Actualización por los servicios web");
				return true;
			}
			else
			{
				log += "Error al obtener estaciones FEVE\n";
				return false;
			}
		}
		catch (Exception ex)
		{
			Log.e("Datos", "Error actualizar BD" + ex.getMessage());
			return false;
		}
	}

	public static Station[] loadStations()
	{
		int i;
		Cursor cursor;

		try
		{
			cursor = database.getStations();

			if (cursor == null)
			{
				return null;
			}

			// Zero rows fall through to null, the same result as a failure.
			if (cursor.getCount() > 0)
			{
				Station[] estaciones = new Station[cursor.getCount()];
				for (i = 0; i < cursor.getCount(); i++)
				{
					estaciones[i] = new Station();
					cursor.moveToPosition(i);
					estaciones[i].id = cursor.getInt(cursor.getColumnIndex("_id"));
					estaciones[i].name = cursor.getString(cursor.getColumnIndex("Nombre"));
					estaciones[i].latitude = cursor.getString(cursor.getColumnIndex("Latitud"));
					estaciones[i].longitude = cursor.getString(cursor.getColumnIndex("Longitud"));
				}

				cursor.close();
				return estaciones;
			}
		}
		catch (Exception ex)
		{
			Log.e("Datos", "Error en getEstaciones: " + ex.getMessage());
		}

		return null;
	}
	
	
	// There is no error handling here, so database exceptions reach the caller, who also owns the
	// returned cursor.
	public static Cursor getSearchCursor(String query)
	{
		return database.getStationsByName(query);
	}
	
	
	public static String getServiceVersion()
	{
		// Queries the service afresh on every call, unlike serviceVersion, which holds the value
		// read in openDatabase.
		return ServiciosWeb.getVersion();
	}
	

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager connectivityManager;

		NetworkInfo[] networks;
		boolean result = false;

		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null)
		{
			// Returns true if any interface reports CONNECTED; the loop keeps going after the
			// first match.
			networks = connectivityManager.getAllNetworkInfo();

			if (networks != null)
			{
				for (NetworkInfo netInfo : networks)
				{
					if (netInfo.getState() == NetworkInfo.State.CONNECTED)
					{
						result = true;
					}
				}
			}
		}

		return result;
	}


	public static ServiceInfo[] getRecentSearches(int search)
	{
		Cursor cursor;

		try
		{
			cursor = database.getSearches(search);

			if (cursor == null)
			{
				return null;
			}

			// An empty result closes the cursor and returns null, the same result as an error.
			if (cursor.getCount() > 0)
			{
				ServiceInfo[] listBusquedas = new ServiceInfo[cursor.getCount()];
				for (int i = 0; i < cursor.getCount(); i++)
				{
					listBusquedas[i] = new ServiceInfo();
					cursor.moveToPosition(i);
					listBusquedas[i].id = cursor.getInt(cursor.getColumnIndex("_id"));
					listBusquedas[i].originId = cursor.getString(cursor.getColumnIndex("IDOrigen"));
					listBusquedas[i].originName = cursor.getString(cursor.getColumnIndex("NombreOrigen"));
					listBusquedas[i].destinationId = cursor.getString(cursor.getColumnIndex("IDDestino"));
					listBusquedas[i].destinationName = cursor.getString(cursor.getColumnIndex("NombreDestino"));
					listBusquedas[i].description = cursor.getString(cursor.getColumnIndex("Busqueda"));
				}

				cursor.close();
				return listBusquedas;
			}			
			cursor.close();
		}
		
		catch (Exception ex)
		{
			Log.e("Datos", "Error en BusquedasRecientes: " + ex.getMessage());
		}

		return null;
	}
	
	
	public static Coordinates getStationCoordinates(int id_estacion)
	{
		Coordinates coordenada = null;
		
		try
		{
			coordenada = database.getStationCoordinates(id_estacion);
		}
		catch (Exception ex)
		{
			Log.e("Datos", "Error en getCoordenadaEstacion: " + ex.getMessage());
		}
		
		return coordenada;
	}
	
	
	public static boolean isStationsOutdated(Context context)
	{
		boolean actualizar = false;

		try
		{
			Date FechaDB = StationDatabase.getTableDate("Estaciones");
			Log.d("Comparar", "FechaDB " + FechaDB.toString() + " FechaSW " + ServiciosWeb.getFechaUltimaActualizacion().toString());
	
			// A strictly earlier stored date means the table is outdated; with no stored row, the
			// 1900 sentinel makes it outdated, and any exception yields false.
			actualizar = FechaDB.before(ServiciosWeb.getFechaUltimaActualizacion());
		}
		catch (Exception ex)
		{
			Log.e("Datos","Error en getEstacionesFEVEWS: " + ex.getMessage());
		}

		return actualizar;
	}
	
	

	public static Cursor getSearchHistoryCursor(int search)
	{
		Cursor cursor = null;

		try
		{
			// The caller owns the returned cursor; a null result means the query failed.
			cursor = database.getSearches(search);
		}
		catch (Exception ex)
		{
			Log.e("Datos", "getCursorBusquedas: " + ex.getMessage());
		}


		return cursor;
	}
	
	
	public static void deleteSearchHistory(int search)
	{
		try
		{
			// Errors are only logged, so the caller cannot tell whether anything was deleted.
			database.deleteSearches(search);
		}
		catch (Exception ex)
		{
			Log.e("Datos", "borrarHistorialBusquedas: " + ex.getMessage());
		}
	}

}
