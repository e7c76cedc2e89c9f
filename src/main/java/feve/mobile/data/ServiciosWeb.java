/*
 * Sends SOAP requests to a timetable web service through ksoap2 and turns the replies into the
 * app's model objects: fares, stations, timetables, trains at a station, stops along a train's run
 * and table modification dates. Each request method builds a SoapObject, posts it to serviceUrl,
 * times the transport call and records the duration and reply size in static fields that callers
 * read afterwards through getDuracion and getBytesRecibidos. Most replies are parsed by printing
 * each result row to text and cutting out "Key=value;" pairs, while the trains-at-station call
 * reads named properties instead. Most failures are caught, logged and returned as null, or "-1"
 * for the version, with hasError set for isError to report. All of this state is static and
 * shared, so it describes only the most recent call.
 */
package feve.mobile.data;

import android.annotation.SuppressLint;
import android.util.Log;

import feve.mobile.ui.DialogContent;
import feve.mobile.ui.Horario;
import feve.mobile.ui.Parada;
import feve.mobile.ui.SearchParams;
import feve.mobile.ui.Station;
import feve.mobile.ui.Train;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

@SuppressLint("SimpleDateFormat") public class ServiciosWeb
{
	/**
	 * Size of the last reply's printed form, reset to 0 at the start of each request method and
	 * set only after a reply arrives, so it stays 0 when the call fails.
	 */
	private static double bytesRecibidos = 0;
	/**
	 * Milliseconds spent in the last transport call; like bytesRecibidos it is cleared first, so a
	 * failed call or a version fetch leaves 0.
	 */
	private static double duracionMs = 0;
	/**
	 * Cache for getVersion; the empty literal means the version has not been fetched yet.
	 */
	private static String version = "";
	/**
	 * Outcome of the most recent call that reports one: each request method sets it true in its
	 * catch and false just before a normal return, so it is only meaningful right after such a
	 * call.
	 */
	private static boolean hasError = false;
	/**
	 * Only the setter and getter below touch this value; no request method reads or writes it, and
	 * it is null until set.
	 */
	private static Date fechaUltimaActualizacion = null;
	/**
	 * Address of the service, from the system property feve.service.url when it is set.
	 */
	public static String serviceUrl = System.getProperty("feve.service.url", "https://ram.renfe.es/ServiciosWebHorarios/Service.asmx");
	/**
	 * <b>public static DialogContent getTarifas(int, int)</b>
	 * <p>
	 * returns information about a ticket, like ticket costs, concession period, etc. 
	 * </p>
	 * @param IDOrigen - ID of departure station
	 * @param IDDestino - ID of arrival station
	 */
	public static DialogContent getTarifas(int IDOrigen, int IDDestino)
	{
		// Clear the shared metrics before anything can fail, so a thrown request leaves 0 instead
		// of the previous call's numbers.
		bytesRecibidos = 0;
    	duracionMs = 0;
		DialogContent tarifa = null;
		SoapObject request = null;
		try
		{
			request = new SoapObject("http://ram.renfe.es/ServiciosWebHorarios", "GetTarifasSimple");
			request.addProperty("IDOrigen", String.valueOf(IDOrigen));
			request.addProperty("IDDestino", String.valueOf(IDDestino));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			// dotNet makes ksoap2 encode the parameters the way .NET services expect; every
			// request in this class sets it.
			envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl);
	        androidHttpTransport.debug = true;
	        Date antes = new Date();
	        // The call blocks until the whole reply has been read, so on Android it has to run off
	        // the main thread.
	        androidHttpTransport.call("http://ram.renfe.es/ServiciosWebHorarios/GetTarifasSimple", envelope);
	        final Date despues = new Date();
	        SoapObject response = (SoapObject) envelope.getResponse();
	        
	        // The timing spans only the transport call between the two Date samples, not request
	        // building or row parsing.
	        duracionMs = despues.getTime() - antes.getTime();
	        // This is the length of response.toString() encoded with the platform charset, an
	        // approximation of the parsed reply rather than the bytes read from the network.
	        bytesRecibidos = response.toString().getBytes().length;
	        // Result parsing
			Log.e("Resultado", response.toString());
			// Fare rows sit under the reply's second child, then its first child; any other shape
			// throws a cast or index exception and the method returns null.
			SoapObject resultNodes = (SoapObject) ((SoapObject) response.getProperty(1)).getProperty(0);
			String obj; // the stringified element
			String IDOrigenText, IDDestinoText; // ID elements
			String Origen, Destino; // Source and Destination stations
			String NumZonas, LiteralZonas, Km; // displayed zones and KMs
			String Ambito, Sencillo, IV, BonoTren, Mensual, Error; // Values of the different tickets
			
			// Only the first row is read. Its printed text holds "Key=value; " pairs, and each
			// field below is cut from just after "Key=" up to the next ";", so "IDOrigen=12; "
			// yields "12".
			obj = resultNodes.getProperty(0).toString();
			// we count on the fact that we can retrieve substrings of the responsal blob
			IDOrigenText = obj.substring(obj.indexOf("IDOrigen=") + "IDOrigen=".length(), obj.indexOf(";", obj.indexOf("IDOrigen="))); //ID from origen
			IDDestinoText = obj.substring(obj.indexOf("IDDestino=") + "IDDestino=".length(), obj.indexOf(";", obj.indexOf("IDDestino="))); //ID from destination
			// Both ID keys must be removed before the next two cuts: in "IDOrigen=12; Origen=A;" a
			// search for "Origen=" would first match inside "IDOrigen=" and return "12" instead of
			// "A".
			obj = obj.replace("IDOrigen=", "");
			obj = obj.replace("IDDestino=", "");
			Origen = obj.substring(obj.indexOf("Origen=") + "Origen=".length(), obj.indexOf(";", obj.indexOf("Origen=")));
			Destino = obj.substring(obj.indexOf("Destino=") + "Destino=".length(), obj.indexOf(";", obj.indexOf("Destino=")));
			NumZonas = obj.substring(obj.indexOf("NumZonas=") + "NumZonas=".length(), obj.indexOf(";", obj.indexOf("NumZonas=")));
			// LiteralZonas, Km, BonoTren and Mensual are empty when their key is absent or their
			// extraction throws. Every other key is required, and an exception there makes the
			// whole call return null.
			try
			{
				// contains() covers an absent key and the catch covers a key with no following
				// ";", so this optional field becomes "" in both cases.
				LiteralZonas = obj.contains("LiteralZonas=") ? obj.substring(obj.indexOf("LiteralZonas=") + "LiteralZonas=".length(), obj.indexOf(";", obj.indexOf("LiteralZonas="))) : "";
			}
			catch (Exception e)
			{
				LiteralZonas = "";
			}
			try
			{
				Km = obj.contains("Km=") ? obj.substring(obj.indexOf("Km=") + "Km=".length(), obj.indexOf(";", obj.indexOf("Km="))) : "";
			}
			catch (Exception e)
			{
				Km = "";
			}
			Ambito = obj.substring(obj.indexOf("Ambito=") + "Ambito=".length(), obj.indexOf(";", obj.indexOf("Ambito=")));
			Sencillo = obj.substring(obj.indexOf("Sencillo=") + "Sencillo=".length(), obj.indexOf(";", obj.indexOf("Sencillo=")));
			IV = obj.substring(obj.indexOf("IV=") + "IV=".length(), obj.indexOf(";", obj.indexOf("IV=")));
			try
			{
				BonoTren = obj.contains("BonoTren=") ? obj.substring(obj.indexOf("BonoTren=") + "BonoTren=".length(), obj.indexOf(";", obj.indexOf("BonoTren="))) : "";
			}
			catch (Exception e)
			{
				BonoTren = "";
			}
			try
			{
				Mensual = obj.contains("Mensual=") ? obj.substring(obj.indexOf("Mensual=") + "Mensual=".length(), obj.indexOf(";", obj.indexOf("Mensual="))) : "";
			}
			catch (Exception e)
			{
				Mensual = "";
			}
			// Error is required like the fares, and its text is passed to the DialogContent
			// unchanged.
			Error = obj.substring(obj.indexOf("Error=") + "Error=".length(), obj.indexOf(";", obj.indexOf("Error=")));
			tarifa = new DialogContent();
			tarifa.origenId = IDOrigenText;
			tarifa.destinoId = IDDestinoText;
			tarifa.origin = Origen;
			tarifa.destination = Destino;
			tarifa.numberZones = NumZonas;
			tarifa.zones = LiteralZonas;
			tarifa.distance = Km;
			tarifa.scope = Ambito;
			tarifa.singleFare = Sencillo;
			tarifa.returnFare = IV;
			tarifa.bonoFare = BonoTren;
			tarifa.monthlyFare = Mensual;
			tarifa.error = Error;
		}
		catch(Exception e)
		{
			Log.e("ServiciosWeb", "Error en getTarifasFEVE: " + e.getMessage());
			hasError = true;
			return null;
		}
		// hasError only becomes false once every DialogContent field has been filled.
		hasError = false;
		return tarifa;
		
	}	
	
	
	/**
	 * <b>public static Date getFechaUltimaActualizacionSW()</b>
	 * Returns the fixed date of the last update of the web service.
	 */
	public static Date getFechaUltimaActualizacionSW()
	{
		// The metrics are cleared even though no request is made, so readers see 0 after this
		// call.
		bytesRecibidos = 0;
    	duracionMs = 0;
		// The pattern and the GMT zone make the result midnight GMT of the parsed day, whatever
		// zone the device is in.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
  		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
  		Date fecha = new Date();
  		try
		{
			fecha = sdf.parse("2011-10-14"); // TODO: This needs to be dynamic
		}
		catch (ParseException e)
		{
			Log.e("ServiciosWeb", "Error en getFechaUltimaActualizacionSW: " + e.getMessage());
			hasError = true;
			return null;
		}
		hasError = false;
		return fecha;
	}
	

	
	/**
	 * <b>public static void setFechaUltimaActualizacion(Date)</b>
	 * Function that sets the static date of last update in the WS.
	 */	
	public static void setFechaUltimaActualizacion(Date d)
	{
		// No copy is made; getFechaUltimaActualizacion later returns this same object.
		fechaUltimaActualizacion = d;
	}
	
	/**
	 * <b>public static Station[] getEstaciones(int)</b>
	 * Returns the stations, with their coordinates, of the given province
	**/
	public static Station[] getEstaciones(int idProvincia)
	{
		bytesRecibidos = 0;
    	duracionMs = 0;
		Station[] resultadoEstaciones;
		SoapObject request = null;
		try
		{
			request = new SoapObject("http://ram.renfe.es/ServiciosWebHorarios", "GetEstacionesCoordenadas");
			request.addProperty("IDProvincia", String.valueOf(idProvincia));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			
			envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl);
	        androidHttpTransport.debug = true;
	        
	        Date antes = new Date();
	        
	        androidHttpTransport.call("http://ram.renfe.es/ServiciosWebHorarios/GetEstacionesCoordenadas", envelope);
	        
	        final Date despues = new Date();
	        SoapObject response = (SoapObject) envelope.getResponse();
	        duracionMs = despues.getTime() - antes.getTime();
	        bytesRecibidos = response.toString().getBytes().length;
	        
	        // Result parsing       
			SoapObject resultNodes = (SoapObject) ((SoapObject) response.getProperty(1)).getProperty(0);
	       
	        // Station rows sit under the second child's first child, one child per station. The
	        // array is sized from that count up front, and any row that fails aborts the loop, so
	        // the method returns null rather than a partly filled array.
	        int numResults = resultNodes.getPropertyCount();
	        resultadoEstaciones = new Station[numResults];
	    	
			Station est;
			String obj; // the stringified element
			String IDEstacion, Nombre, Latitud, Longitud; // in order, the elements that we're interested in
			
	    	for (int i = 0; i < numResults; i++)
	    	{
	    		obj = resultNodes.getProperty(i).toString();
	    		// we count on the fact that we can retrieve substrings of the responsal blob
	    		IDEstacion = obj.substring(obj.indexOf("IDEstacion=") + "IDEstacion=".length(), obj.indexOf(";", obj.indexOf("IDEstacion="))); // ID per estacio
				Nombre = obj.substring(obj.indexOf("Nombre=") + "Nombre=".length(), obj.indexOf(";", obj.indexOf("Nombre="))); // names of stations
				try
				{
					// Coordinates are optional and kept as text: absent or unterminated values
					// become "", so callers must check for an empty string before converting.
					Latitud = obj.contains("Latitud=") ? obj.substring(obj.indexOf("Latitud=") + "Latitud=".length(), obj.indexOf(";", obj.indexOf("Latitud="))) : "";
				}
				catch (Exception e) 
				{
					Latitud = "";
				}
				try
				{
					Longitud = obj.contains("Longitud=") ? obj.substring(obj.indexOf("Longitud=") + "Longitud=".length(), obj.indexOf(";", obj.indexOf("Longitud="))) : "";
				}
				
				catch (Exception e) 
				{
					Longitud = "";
				}

				est = new Station();
				// The ID must be a plain decimal integer; text such as "12.0" throws
				// NumberFormatException and the method returns null.
				est.id = Integer.parseInt(IDEstacion);
				est.name = Nombre;
				est.latitude = Latitud;
				est.longitude = Longitud;
				resultadoEstaciones[i] = est; 
	    	}
		}
		catch(Exception e)
		{
			Log.e("ServiciosWeb", "Error en getEstacionesFEVE: " + e.getMessage());
			hasError = true;
			return null;
		}
		hasError = false;
		return resultadoEstaciones;
	}
	
	/**
	 * Reset to false on entry to getHorarios and set true once any row's transfer fields are cut
	 * without an exception; no other method touches it.
	 */
	public static boolean lastSuccess = false;
	/**
	 * <b>public static Horario[] getHorarios()</b>
	 * Related scheduling
	 * </p>
	 * @param IDOrigen - ID of departure station
	 * @param IDDestino - ID of arrival station
	 * @param fecha - Date
	 */
	public static Horario[] getHorarios(int IDOrigen, int IDDestino, String fecha)
	{
		// Cleared first, so a failure or an empty reply leaves it false.
		lastSuccess = false;
		bytesRecibidos = 0;
    	duracionMs = 0;
		Horario[] resultadoHorarios;
		SoapObject request = null;
		try
		{
			request = new SoapObject("http://ram.renfe.es/ServiciosWebHorarios", "GetHorarios");
			request.addProperty("IDOrigen", String.valueOf(IDOrigen));
			request.addProperty("IDDestino", String.valueOf(IDDestino));
			request.addProperty("fecha", fecha);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			
			envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl);
	        androidHttpTransport.debug = true;
	        Date antes = new Date();
	        androidHttpTransport.call("http://ram.renfe.es/ServiciosWebHorarios/GetHorarios", envelope);
	        final Date despues = new Date();
	        SoapObject response = (SoapObject) envelope.getResponse();
	        
	        duracionMs = despues.getTime() - antes.getTime();
	        bytesRecibidos = response.toString().getBytes().length;
	        
			// Result parsing
			SoapObject resultNodes = (SoapObject) response.getProperty(1);
			// Timetable rows sit one level higher than in the other parsers, under this node's
			// first child. An empty node returns null directly without setting hasError, so
			// isError keeps the value from the previous call.
			if(resultNodes.getPropertyCount() < 1)
				return null;
			SoapObject horarioNode = null;
			String obj; // the stringified element
			// IDs de tren, estaciones, e identificadores de servicio
			String IDTrenOrigen, IDEstacionOrigen, IDTrenTransbordo, IDEstacionTransbordo, IDEstacionDestino, IDServicioOrigen, IDServicioTransbordo; 
			// Estaciones texto
			String EstacionOrigen, EstacionTransbordo, EstacionDestino;
			// Horas. OJO! La salida en origen tambien es tiempo!
			String HoraSalidaOrigen, HoraSalidaTransbordo, HoraLlegadaTransbordo, HoraLlegadaDestino, DuracionViaje;
			String TipoCancelacionOrigen, MotivoCancelacionOrigen, TipoCancelacionTransbordo, MotivoCancelacionTransbordo;
			Horario horario = null;
			// numHorarios counts the timetable rows, and the loop reads the same first child again
			// on each pass.
			int numHorarios = ((SoapObject) resultNodes.getProperty(0)).getPropertyCount();
			resultadoHorarios = new Horario[numHorarios];
			for (int i = 0; i < numHorarios; i++)
			{
				try
				{
					horarioNode = (SoapObject) resultNodes.getProperty(0);
					obj = horarioNode.getProperty(i).toString();
					
					IDTrenOrigen = obj.substring(obj.indexOf("IDTrenOrigen=") + "IDTrenOrigen=".length(), obj.indexOf(";", obj.indexOf("IDTrenOrigen="))); // ID from train 
					// The leading space anchors each key at a field boundary: without it "
					// EstacionOrigen=" would first match inside "IDEstacionOrigen=" and return the
					// ID instead of the station name.
					IDEstacionOrigen = obj.substring(obj.indexOf(" IDEstacionOrigen=") + " IDEstacionOrigen=".length(), obj.indexOf(";", obj.indexOf(" IDEstacionOrigen="))); // ID from departure stations
					EstacionOrigen = obj.substring(obj.indexOf(" EstacionOrigen=") + " EstacionOrigen=".length(), obj.indexOf(";", obj.indexOf(" EstacionOrigen="))); // Names of departure station
					HoraSalidaOrigen = obj.substring(obj.indexOf(" HoraSalidaOrigen=") + " HoraSalidaOrigen=".length(), obj.indexOf(";", obj.indexOf(" HoraSalidaOrigen=")));
					
					// These five transfer keys are read outside any inner try, so a key missing
					// from a row can throw here and discard every row.
					IDEstacionTransbordo = obj.substring(obj.indexOf(" IDEstacionTransbordo=") + " IDEstacionTransbordo=".length(), obj.indexOf(";", obj.indexOf(" IDEstacionTransbordo=")));
					EstacionTransbordo = obj.substring(obj.indexOf(" EstacionTransbordo=") + " EstacionTransbordo=".length(), obj.indexOf(";", obj.indexOf(" EstacionTransbordo=")));
					HoraLlegadaTransbordo = obj.substring(obj.indexOf(" HoraLlegadaTransbordo=") + " HoraLlegadaTransbordo=".length(), obj.indexOf(";", obj.indexOf(" HoraLlegadaTransbordo=")));
					IDTrenTransbordo = obj.substring(obj.indexOf(" IDTrenTransbordo=") + " IDTrenTransbordo=".length(), obj.indexOf(";", obj.indexOf(" IDTrenTransbordo=")));
					HoraSalidaTransbordo = obj.substring(obj.indexOf(" HoraSalidaTransbordo=") + " HoraSalidaTransbordo=".length(), obj.indexOf(";", obj.indexOf(" HoraSalidaTransbordo=")));
					
					IDEstacionDestino = obj.substring(obj.indexOf(" IDEstacionDestino=") + " IDEstacionDestino=".length(), obj.indexOf(";", obj.indexOf(" IDEstacionDestino=")));
					EstacionDestino = obj.substring(obj.indexOf(" EstacionDestino=") + " EstacionDestino=".length(), obj.indexOf(";", obj.indexOf(" EstacionDestino=")));
					HoraLlegadaDestino = obj.substring(obj.indexOf(" HoraLlegadaDestino=") + " HoraLlegadaDestino=".length(), obj.indexOf(";", obj.indexOf(" HoraLlegadaDestino=")));
					DuracionViaje = obj.substring(obj.indexOf(" DuracionViaje=") + " DuracionViaje=".length(), obj.indexOf(";", obj.indexOf(" DuracionViaje=")));
					
					// Service IDs and cancellation fields are optional; each defaults to "" and is
					// cut only when its key is present.
					IDServicioOrigen = "";
					if (obj.contains("IDServicioOrigen="))
						IDServicioOrigen = obj.substring(obj.indexOf("IDServicioOrigen=") + "IDServicioOrigen=".length(), obj.indexOf(";", obj.indexOf("IDServicioOrigen="))); // ID from origin service
					IDServicioTransbordo = "";
					if (obj.contains(" IDServicioTransbordo="))
						IDServicioTransbordo = obj.substring(obj.indexOf(" IDServicioTransbordo=") + " IDServicioTransbordo=".length(), obj.indexOf(";", obj.indexOf(" IDServicioTransbordo="))); // ID from transbordo service
					TipoCancelacionOrigen = "";
					if (obj.contains(" TipoCancelacionOrigen="))
						TipoCancelacionOrigen = obj.substring(obj.indexOf(" TipoCancelacionOrigen=") + " TipoCancelacionOrigen=".length(), obj.indexOf(";", obj.indexOf(" TipoCancelacionOrigen=")));
					MotivoCancelacionOrigen = "";
					if (obj.contains(" MotivoCancelacionOrigen="))
						MotivoCancelacionOrigen = obj.substring(obj.indexOf(" MotivoCancelacionOrigen=") + " MotivoCancelacionOrigen=".length(), obj.indexOf(";", obj.indexOf(" MotivoCancelacionOrigen=")));
					TipoCancelacionTransbordo = "";
					if (obj.contains(" TipoCancelacionTransbordo="))
						TipoCancelacionTransbordo = obj.substring(obj.indexOf(" TipoCancelacionTransbordo=") + " TipoCancelacionTransbordo=".length(), obj.indexOf(";", obj.indexOf(" TipoCancelacionTransbordo=")));
					MotivoCancelacionTransbordo = "";
					if (obj.contains(" MotivoCancelacionTransbordo="))
						MotivoCancelacionTransbordo = obj.substring(obj.indexOf(" MotivoCancelacionTransbordo=") + " MotivoCancelacionTransbordo=".length(), obj.indexOf(";", obj.indexOf(" MotivoCancelacionTransbordo=")));

					horario = new Horario();
					horario.trainId = IDTrenOrigen;
					
					horario.stationOrigenId = IDEstacionOrigen;
					horario.stationOrigenName = EstacionOrigen;
					// Times arrive as date-time text, and the five characters after "T" are hour
					// and minute, so "...T08:15:00" becomes "08:15". Text without "T" gives its
					// first five characters, and text shorter than that throws and discards the
					// whole result.
					horario.departureTime = HoraSalidaOrigen.substring(HoraSalidaOrigen.indexOf("T") + 1, HoraSalidaOrigen.indexOf("T") + 6);
					
					
					// A failure while cutting either transfer time blanks all five transfer fields
					// instead of failing the row, and lastSuccess is set only when both cuts
					// succeed.
					try
					{
						horario.stationTransfer1Id = IDEstacionTransbordo;
						horario.stationTransfer1Name = EstacionTransbordo;
						horario.arrivalTime1 = HoraLlegadaTransbordo.substring(HoraLlegadaTransbordo.indexOf("T") + 1, HoraLlegadaTransbordo.indexOf("T") + 6);
						horario.train1Id = IDTrenTransbordo;
						horario.departureTime1 = HoraSalidaTransbordo.substring(HoraSalidaTransbordo.indexOf("T") + 1, HoraSalidaTransbordo.indexOf("T") + 6);
						lastSuccess = true;
					}
					catch (Exception e)
					{
						horario.stationTransfer1Id = "";
						horario.stationTransfer1Name = "";
						horario.arrivalTime1 = "";
						horario.train1Id = "";
						horario.departureTime1 = "";
					}
					// Each optional field is assigned only when non-empty, otherwise the Horario
					// field is left as constructed; a non-numeric cancellation type is dropped by
					// its empty catch.
					try
					{
						if (IDServicioOrigen != null && IDServicioOrigen.length() > 0)
							horario.idServicioOrigen = IDServicioOrigen;
					}
					catch (Exception e) {}
					try
					{
						if (IDServicioTransbordo != null && IDServicioTransbordo.length() > 0)
							horario.idServicioTransbordo = IDServicioTransbordo;
					}
					catch (Exception e) {}
					try
					{
						if (TipoCancelacionOrigen != null && TipoCancelacionOrigen.length() > 0)
							horario.tipoCancelacionOrigen = Integer.parseInt(TipoCancelacionOrigen);
					}
					catch (Exception e) {}
					try
					{
						if (MotivoCancelacionOrigen != null && MotivoCancelacionOrigen.length() > 0)
							horario.motivoCancelacionOrigen = MotivoCancelacionOrigen;
					}
					catch (Exception e) {}
					try
					{
						if (TipoCancelacionTransbordo != null && TipoCancelacionTransbordo.length() > 0)
							horario.tipoCancelacionTransbordo = Integer.parseInt(TipoCancelacionTransbordo);
					}
					catch (Exception e) {}
					try
					{
						if (MotivoCancelacionTransbordo != null && MotivoCancelacionTransbordo.length() > 0)
							horario.motivoCancelacionTransbordo = MotivoCancelacionTransbordo;
					}
					catch (Exception e) {}
					
					// The destination time and the trip length use the same cut after "T", so
					// DuracionViaje must also be date-time text: "...T01:30:00" gives "01:30".
					horario.stationDestinoId = IDEstacionDestino;
					horario.stationDestinoName = EstacionDestino;
					horario.arrivalTimeDestino = HoraLlegadaDestino.substring(HoraLlegadaDestino.indexOf("T") + 1, HoraLlegadaDestino.indexOf("T") + 6);
					horario.tripLength = DuracionViaje.substring(DuracionViaje.indexOf("T") + 1, DuracionViaje.indexOf("T") + 6);
					
					resultadoHorarios[i] = horario; // we got that timetable at last!
				}
				catch (Exception e)
				{
					// A failure in any row logs and returns null for the whole request, dropping
					// rows already parsed.
					Log.e("ServiciosWeb", "Error en getHorariosFEVE: " + e.getMessage());
					hasError = true;
					return null;
				}
			}
		}
		catch(Exception e)
		{
			Log.e("ServiciosWeb", "Error en getHorariosFEVE: " + e.getMessage());
			hasError = true;
			return null;
		}
		hasError = false;
		return resultadoHorarios;
	}
	
	/**
	 * <b>public static Train[] getPosicionTrenesEstacion()</b>
	 * Returns arrivals to a station
	 * </p>
	 * @param codEstacion - ID of station
	 */
	public static Train[] getPosicionTrenesEstacion(String codEstacion)
	{
		bytesRecibidos = 0;
    	duracionMs = 0;
		Train[] resultadoTrenes;
		SoapObject request = null;
		try
		{
			request = new SoapObject("http://ram.renfe.es/ServiciosWebHorarios", "GetTrenesEstacionHora");
			// The station code is sent as a string under the parameter name "data".
			request.addProperty("data", String.valueOf(codEstacion));
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			
			envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl);
	        androidHttpTransport.debug = true;
	        Date antes = new Date();
	        androidHttpTransport.call("http://ram.renfe.es/ServiciosWebHorarios/GetTrenesEstacionHora", envelope);
	        final Date despues = new Date();
	        SoapObject response = (SoapObject) envelope.getResponse();
	        Log.e("", response.toString());
	        
	        duracionMs = despues.getTime() - antes.getTime();
	        bytesRecibidos = response.toString().getBytes().length;
	        // Result parsing
	        Train train = null;
			
	        // Unlike the other parsers, train rows are the direct children of the reply and fields
	        // are read by name, so no text cutting or key-order assumptions apply.
	        int numResults = response.getPropertyCount();
	        resultadoTrenes = new Train[numResults];
	        String IDTren, Nombre, HoraPrevista, HoraEstimada, Origen, Destino, Minutos, Tipo, Rumbo, DuracionParada, Latitud, Longitud, MotivoCancelacion;
	        int resultDP = -1;
	        int  Cancelado;
	        for (int i = 0; i < numResults; i++)
	        {
	        	// IDTren, Nombre, HoraPrevista, HoraEstimada, Origen, Destino, Minutos and Tipo
	        	// are required: a failed read throws to the outer catch and the call returns null.
	        	IDTren = ((SoapObject) response.getProperty(i)).getProperty("IDTren").toString();
	        	Nombre = ((SoapObject) response.getProperty(i)).getProperty("Nombre").toString();
	        	HoraPrevista = ((SoapObject) response.getProperty(i)).getProperty("HoraPrevista").toString();
	        	HoraEstimada = ((SoapObject) response.getProperty(i)).getProperty("HoraEstimada").toString();
	        	Origen = ((SoapObject) response.getProperty(i)).getProperty("Origen").toString();
	        	Destino = ((SoapObject) response.getProperty(i)).getProperty("Destino").toString();
	        	Minutos = ((SoapObject) response.getProperty(i)).getProperty("Minutos").toString();
	        	// Rumbo defaults to "0" before the guarded read, so a heading that cannot be read
	        	// becomes azimuth 0 below, while one that is present but non-numeric becomes -1.
	        	Rumbo = "0";
	        	try
	        	{
	        		Rumbo = ((SoapObject) response.getProperty(i)).getProperty("Rumbo").toString();
	        	} catch (Exception e) { }
	        	Tipo = ((SoapObject) response.getProperty(i)).getProperty("Tipo").toString();

	        	// resultDP records whether DuracionParada was read for this row; both branches set
	        	// it on every pass, so an earlier train's value never carries over.
	        	try
	        	{
	        		DuracionParada = ((SoapObject) response.getProperty(i)).getProperty("DuracionParada").toString();
	        		resultDP = 1;
	        	}
	        	catch (Exception e)
	        	{
	        		DuracionParada = "0"; // no para así que lo ponemos a cero
	        		resultDP = 0;
	        	}
	        	
	        	try
	        	{
	        		Latitud = ((SoapObject) response.getProperty(i)).getProperty("Latitud").toString();
	        		Longitud = ((SoapObject) response.getProperty(i)).getProperty("Longitud").toString();
	        	}
	        	catch (Exception e)
	        	{
	        		Latitud = "";
	        		Longitud = "";
	        	}
	        	// The nexts may be not availabe, in which case I set the values that means its unknown / no value informed, etc etc
	        	try
	        	{
	        		// A Cancelado value that cannot be read or is not an integer counts as 0.
	        		Cancelado = Integer.parseInt(((SoapObject) response.getProperty(i)).getProperty("Cancelado").toString());
	        	}
	        	catch (Exception e)
	        	{
	        		Cancelado = 0;
	        	}
	        	
	        	try
	        	{
	        		MotivoCancelacion = ((SoapObject) response.getProperty(i)).getProperty("MotivoCancelacion").toString();
		        	// Any value containing "anyType" is treated as no reason and stored as "".
		        	if (MotivoCancelacion.contains("anyType"))
		        		MotivoCancelacion = "";
	        	}
	        	catch (Exception e)
	        	{
	        		MotivoCancelacion = "";
	        	}
	        	
	        	train = new Train();
	        	// IDTren must parse as an int, otherwise the outer catch discards every train.
	        	train.id = Integer.parseInt(IDTren); // -- TrainId es el número del tren
	        	train.trainNumber = Nombre; // Train name
	        	train.scheduledTime = HoraEstimada; // "HoraEstimada"
	        	train.estimatedTime = HoraPrevista; // "HoraPrevista"
	        	train.latitude = Latitud;
	        	train.longitude = Longitud;
	        	train.cancelled = Cancelado;
	        	train.cancelReason = MotivoCancelacion;
	        	try
	        	{
	        		if (resultDP > 0)
	        			train.duracionParada = Integer.parseInt(DuracionParada);
	        		else
	        			train.duracionParada = 0;
	        	}
	        	catch (Exception e) 
	        	{
	        		train.duracionParada = 0;
	        	}
	        	try
	        	{
	        		// If Retraso cannot be read or parsed, delay is left as constructed rather
	        		// than set to a marker.
	        		train.delay = Integer.parseInt(((SoapObject) response.getProperty(i)).getProperty("Retraso").toString());
	        	}
	        	catch (Exception e) { }
	        	try
	        	{
	        		// -1 marks minutes that could not be parsed; kind and azimuth below use the
	        		// same marker.
	        		train.minutes = Integer.parseInt(Minutos); // Minutes to arrival
	        	}
	        	catch (Exception e)
	        	{
	        		train.minutes = -1;
	        	}
	        	train.origin = Origen;
	        	train.destination = Destino;
	        	try
	        	{
	        		train.kind = Integer.parseInt(Tipo);
	        	} 
	        	catch (Exception e)
	        	{
	        		train.kind = -1;
	        	}
	        	try
	        	{
	        		train.azimuth = Integer.parseInt(Rumbo);
	        	} 
	        	catch (Exception e)
	        	{
	        		train.azimuth = -1;
	        	}
	        	
	        	resultadoTrenes[i] = train; // we got the train
	        }
		}
		catch(Exception e)
		{
			Log.e("ServiciosWeb", "Error en getPosicionTrenesEstacion: " + e.getMessage());
			hasError = true;
			return null;
		}
		hasError = false;
		return resultadoTrenes;
	}
	
	/**
	 * <b>public static Parada[] getParadasFecha(int, int, String)</b>
	 * Returns stops for a train on a date
	 * </p>
	 * @param idTren - ID of train
	 * @param idServicio - ID of service
	 * @param fecha - Date
	 */
	public static Parada[] getParadasFecha(int idTren, int idServicio, String fecha)
	{
		bytesRecibidos = 0;
    	duracionMs = 0;
		Parada[] resultadoParadas;
		SoapObject request = null;
		try
		{
			request = new SoapObject("http://ram.renfe.es/ServiciosWebHorarios", "GetParadasFecha");
			// The request always carries IDTren, empty when the ID is not positive, and carries
			// IDServicio only when it is positive.
			if (idTren > 0)
				request.addProperty("IDTren", String.valueOf(idTren));
			else
				request.addProperty("IDTren", "");
			if (idServicio > 0)
				request.addProperty("IDServicio", String.valueOf(idServicio));
			request.addProperty("Fecha", fecha);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			
			envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl);
	        androidHttpTransport.debug = true;
	        Date antes = new Date();
	        androidHttpTransport.call("http://ram.renfe.es/ServiciosWebHorarios/GetParadasFecha", envelope);
	        final Date despues = new Date();
	        SoapObject response = (SoapObject) envelope.getResponse();
	        Log.e("", response.toString());
	        
	        duracionMs = despues.getTime() - antes.getTime();
	        bytesRecibidos = response.toString().getBytes().length;
	        // Result parsing
	        Parada parada = null;
			// Stop rows sit under the second child's first child, in the order the reply gives
			// them; the first and last positions get special treatment below.
			SoapObject resultNodes = (SoapObject) ((SoapObject) response.getProperty(1)).getProperty(0);
	       
	        int numResults = resultNodes.getPropertyCount();
	        resultadoParadas = new Parada[numResults];
	        String obj; // the stringified element
	        String IDEstacion, Nombre, HoraLlegada, HoraSalida, DuracionParada, TipoParada, Cancelada, MotivoCancelacion;
	        for (int i = 0; i < numResults; i++)
	        {
	        	obj = resultNodes.getProperty(i).toString();
	        	IDEstacion = obj.substring(obj.indexOf("IDEstacion=") + "IDEstacion=".length(), obj.indexOf(";", obj.indexOf("IDEstacion="))); // ID per estacio
	        	Nombre = obj.substring(obj.indexOf(" Nombre=") + " Nombre=".length(), obj.indexOf(";", obj.indexOf(" Nombre="))); // name de estacio
        		HoraLlegada = "";
        		// With a single stop (numResults 1), both the arrival and the departure cut are
        		// skipped, leaving both "".
        		if (i > 0)
        		{ // Primer horario no tiene hora de llegada, pero la informa igual
            		HoraLlegada = obj.substring(obj.indexOf(" HoraLlegada=") + " HoraLlegada=".length(), obj.indexOf(";", obj.indexOf(" HoraLlegada=")));
        		}
        		HoraSalida = "";
            	if (i < numResults - 1)
            	{ // Último horario no tiene hora de salida, pero la informa igual
            		HoraSalida = obj.substring(obj.indexOf(" HoraSalida=") + " HoraSalida=".length(), obj.indexOf(";", obj.indexOf(" HoraSalida=")));
            	}
            	DuracionParada = obj.substring(obj.indexOf(" DuracionParada=") + " DuracionParada=".length(), obj.indexOf(";", obj.indexOf(" DuracionParada=")));

            	TipoParada = obj.substring(obj.indexOf(" TipoParada=") + " TipoParada=".length(), obj.indexOf(";", obj.indexOf(" TipoParada=")));
            	
            	// Cancelada defaults to the text "false"; Boolean.parseBoolean returns true only
            	// for "true" in any letter case and never throws.
            	Cancelada = "false";
            	if (obj.contains(" Cancelada="))
            	{
            		Cancelada = obj.substring(obj.indexOf(" Cancelada=") + " Cancelada=".length(), obj.indexOf(";", obj.indexOf(" Cancelada=")));
            	}
            	MotivoCancelacion = "";
            	if (obj.contains(" MotivoCancelacion="))
            	{
            		MotivoCancelacion = obj.substring(obj.indexOf(" MotivoCancelacion=") + " MotivoCancelacion=".length(), obj.indexOf(";", obj.indexOf(" MotivoCancelacion=")));
            	}
            	if (MotivoCancelacion.contains("anyType"))
            		MotivoCancelacion = "";
            	
            	parada = new Parada();
            	parada.stationId = IDEstacion;
            	parada.stationName = Nombre;
            	if (HoraLlegada != "")
            		parada.arrivalTime = HoraLlegada.substring(HoraLlegada.indexOf("T") + 1, HoraLlegada.indexOf("T") + 6);
            	if (HoraSalida != "")
            		parada.departureTime = HoraSalida.substring(HoraSalida.indexOf("T") + 1, HoraSalida.indexOf("T") + 6);
            	// The stop duration is cut before the first ".", so "2.0" gives "2"; a value with
            	// no "." makes substring(0, -1) throw and the whole call returns null.
            	parada.duration = DuracionParada.substring(0, DuracionParada.indexOf("."));
            	parada.type = TipoParada;
            	try
            	{
            		parada.canceled = Boolean.parseBoolean(Cancelada);
            	} 
            	catch (Exception e) {}
            	try
            	{
            		parada.motivoCancelacion = MotivoCancelacion;
            	} 
            	catch (Exception e) {}
            	resultadoParadas[i] = parada;
	        }
		}
		catch(Exception e)
		{
			Log.e("ServiciosWeb", "Error en getParadasFEVE: " + e.getMessage());
			hasError = true;
			return null;
		}
		hasError = false;
		return resultadoParadas;
	}

	/**
	 * <b>getFechaModificacionTablas</b>
	 * Obtains and returns all table names with their modification date
	 */
	public static SearchParams[] getFechaModificacionTablas()
	{
		bytesRecibidos = 0;
    	duracionMs = 0;
		SearchParams[] resultadoNombreFecha;
		SoapObject request = null;
		// Same pattern and GMT zone as getFechaUltimaActualizacionSW, so dates from both methods
		// land on midnight GMT.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
  		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		try
		{
			request = new SoapObject("http://ram.renfe.es/ServiciosWebHorarios", "GetFechaModificacionTablas"); //No parameters needed
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			
			envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl);
	        androidHttpTransport.debug = true;
	        
	        Date antes = new Date();
	        
	        androidHttpTransport.call("http://ram.renfe.es/ServiciosWebHorarios/GetFechaModificacionTablas", envelope);
	        
	        final Date despues = new Date();
	        SoapObject response = (SoapObject) envelope.getResponse();
	        duracionMs = despues.getTime() - antes.getTime();
	        bytesRecibidos = response.toString().getBytes().length;
	        
	        // Result parsing
			Log.d("", response.toString());
			SoapObject resultNodes = (SoapObject) ((SoapObject) response.getProperty(1)).getProperty(0);
					
	        int numResults = resultNodes.getPropertyCount();
	        resultadoNombreFecha = new SearchParams[numResults];
	        String obj; // the stringified element
	        String Tabla, Fecha;
	         
	        for (int i = 0; i < numResults; i++)
	        {
		    	obj = resultNodes.getProperty(i).toString();
		    	Tabla = obj.substring(obj.indexOf("Tabla=") + "Tabla=".length(), obj.indexOf(";", obj.indexOf("Tabla="))); // Name of the table
		    	
		    	Fecha = obj.substring(obj.indexOf("Fecha=") + "Fecha=".length(), obj.indexOf(";", obj.indexOf("Fecha="))); // Date of last update
		    	Log.d("", "tabla " + Tabla + " fecha " + Fecha);
		    	
		    	SearchParams nombreFecha = new SearchParams();
		    	nombreFecha.setName(Tabla);
		    	// Only the first ten characters, the yyyy-MM-dd part, are parsed; a shorter Fecha
		    	// throws, a bad date raises ParseException, and either one returns null for all
		    	// tables.
		    	nombreFecha.setDate(sdf.parse(Fecha.substring(0, 10)));
		    	resultadoNombreFecha[i] = nombreFecha;
	        }
		}
		catch(Exception e)
		{
			Log.e("ServiciosWeb", "Error en getFechaModificacionTablas: " + e.getMessage());
			hasError = true;
			return null;
		}
		hasError = false;
		return resultadoNombreFecha;
	}

	
	public static boolean isError()
	{
		// Reflects the latest call that sets it; getVersion served from the cache and the date
		// setter and getter leave it unchanged.
		return hasError;
	}
	
	public static double getBytesRecibidos()
	{
		// Returned as a double even though it only ever holds 0 or a whole byte count.
		return bytesRecibidos;
	}

	public static double getDuracion()
	{
		return duracionMs;
	}
	
	/**
	 * <b>public static String getVersion()</b>
	 * Returns the version of the current web service, fetching it on first use
	 */
	public static String getVersion()
	{ 
		// The fetch runs only while version still holds the initial empty literal; once a fetch
		// returns a non-empty string, including "-1" after a failure, later calls return it
		// without a new request.
		if (version == "")
			version = ServiciosWeb.fetchVersion(); 
		return version;
	}
	
	/**
	 * <b>public static Date getFechaUltimaActualizacion()</b>
	 * Returns the stored date of the last update.
	 */
	public static Date getFechaUltimaActualizacion()
	{ 
		// Returns whatever setFechaUltimaActualizacion last stored, or null before any call to it.
		return fechaUltimaActualizacion;	
	}
	
	/**
	 * <b>private static String fetchVersion()</b>
	 * Returns the version of the current web service
	 */
	private static String fetchVersion()
	{
		// Clears the metrics but, unlike the other requests, never measures this call, so both
		// read 0 afterwards.
		bytesRecibidos = 0;
    	duracionMs = 0;
		SoapObject request;
		String version = "-1";
		try
		{
			request = new SoapObject("http://ram.renfe.es/ServiciosWebHorarios", "GetVersion"); //No parameters needed
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject(request);
	        HttpTransportSE androidHttpTransport = new HttpTransportSE(serviceUrl);
	        androidHttpTransport.debug = true;
	        androidHttpTransport.call("http://ram.renfe.es/ServiciosWebHorarios/GetVersion", envelope);

	        // The reply is a single value, and its toString() text becomes the version.
	        version = envelope.getResponse().toString();
		}
		catch (Exception e)
		{
			Log.e("ServiciosWeb", "Error en getVersion: " + e.getMessage());
			hasError = true;
			// "-1" is the failure value here and is also the local default above.
			return "-1";
		}
		hasError = false;
		return version;
	}
	
}
