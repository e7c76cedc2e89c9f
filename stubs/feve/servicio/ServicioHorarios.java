// Stand-in for the timetable web service the app talks to: see ServicioHorarios.
package feve.servicio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import feve.servicio.Red.Estacion;
import feve.servicio.Red.Parada;
import feve.servicio.Red.Tarifa;
import feve.servicio.Red.Tren;
import feve.servicio.Red.Viaje;

/**
 * Stands in for the timetable web service the app talks to (an ASMX SOAP 1.1 service), for
 * development and tests: an HTTP server on 127.0.0.1 that accepts SOAP POSTs on any path and
 * answers GetVersion, GetFechaModificacionTablas, GetEstacionesCoordenadas, GetHorarios,
 * GetParadasFecha, GetTrenesEstacionHora and GetTarifasSimple. Every answer is computed from
 * the data file (format in datos.txt) and the clock given, in the shapes the app's SOAP client
 * (feve.mobile.data.ServiciosWeb) slices: most results are .NET DataSets, rows rendered in a
 * fixed element order. Errors are soap:Fault answers with HTTP 500.
 * <p>
 * Run: {@code java feve.servicio.ServicioHorarios [puerto]} (8080 by default) and point the app
 * at the URL it prints.
 */
public final class ServicioHorarios
{
	private static final String NS = "http://ram.renfe.es/ServiciosWebHorarios";
	/** The app's key prefix (StationDatabase.keyPrefix); the key is the date ddyyyyMM + this. */
	private static final String PREFIJO_CLAVE = "CHANGEME";
	private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("dd/MM/uuuu");
	private static final DateTimeFormatter FECHA_CLAVE = DateTimeFormatter.ofPattern("ddyyyyMM");

	private final Red red;
	private final Clock reloj;
	private HttpServer servidor;
	private ExecutorService hilos;

	public ServicioHorarios(String datos, Clock reloj)
	{
		this.red = new Red(datos);
		this.reloj = reloj;
	}

	/** The data file shipped next to this class (datos.txt), read as UTF-8. */
	public static String datosIncluidos()
	{
		try (InputStream in = ServicioHorarios.class.getResourceAsStream("datos.txt"))
		{
			if (in == null)
				throw new IllegalStateException("Falta feve/servicio/datos.txt en el classpath");
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Starts listening on 127.0.0.1; port 0 takes any free port. Returns the port in use. */
	public synchronized int iniciar(int puerto) throws IOException
	{
		if (servidor != null)
			throw new IllegalStateException("Ya está iniciado");
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
		servidor.createContext("/", this::atender);
		hilos = Executors.newCachedThreadPool(r ->
		{
			Thread t = new Thread(r, "servicio-horarios");
			t.setDaemon(true);
			return t;
		});
		servidor.setExecutor(hilos);
		servidor.start();
		return servidor.getAddress().getPort();
	}

	public synchronized void parar()
	{
		if (servidor == null)
			return;
		servidor.stop(0);
		hilos.shutdownNow();
		servidor = null;
	}

	public static void main(String[] args) throws IOException
	{
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		puerto = new ServicioHorarios(datosIncluidos(), Clock.systemDefaultZone()).iniciar(puerto);
		System.out.println("http://127.0.0.1:" + puerto + "/ServiciosWebHorarios/Service.asmx");
		// The server threads are daemons: keep the program alive until it is killed.
		try
		{
			Thread.currentThread().join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- HTTP and SOAP envelope

	/** A SOAP fault: codigo is soap:Client or soap:Server. */
	private static final class Fallo extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
		final String codigo;

		Fallo(String codigo, String mensaje)
		{
			super(mensaje);
			this.codigo = codigo;
		}
	}

	private static Fallo errorCliente(String mensaje)
	{
		return new Fallo("soap:Client", mensaje);
	}

	private void atender(HttpExchange intercambio) throws IOException
	{
		try (intercambio)
		{
			int estado = 200;
			String cuerpo;
			if (!"POST".equalsIgnoreCase(intercambio.getRequestMethod()))
			{
				intercambio.getResponseHeaders().set("Allow", "POST");
				estado = 405;
				cuerpo = sobre(fallo("soap:Client", "Solo se admiten peticiones POST"));
			}
			else
			{
				try
				{
					cuerpo = sobre(operar(intercambio.getRequestBody().readAllBytes(), intercambio.getRequestHeaders().getFirst("SOAPAction")));
				}
				catch (Fallo f)
				{
					estado = 500;
					cuerpo = sobre(fallo(f.codigo, f.getMessage()));
				}
				catch (RuntimeException e)
				{
					estado = 500;
					cuerpo = sobre(fallo("soap:Server", "Error interno: " + e));
				}
			}
			byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
			intercambio.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			intercambio.sendResponseHeaders(estado, bytes.length);
			intercambio.getResponseBody().write(bytes);
		}
	}

	private static String sobre(String contenido)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
				+ "<soap:Body>" + contenido + "</soap:Body></soap:Envelope>";
	}

	private static String fallo(String codigo, String mensaje)
	{
		return "<soap:Fault><faultcode>" + codigo + "</faultcode><faultstring>" + texto(mensaje) + "</faultstring><detail /></soap:Fault>";
	}

	/**
	 * Reads the operation (the Body's first element, else the SOAPAction) and its parameters
	 * (that element's children, by local name, any case), and returns the answer's Body content.
	 */
	private String operar(byte[] peticion, String accion)
	{
		Element cuerpoSoap = null;
		try
		{
			DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
			fabrica.setNamespaceAware(true);
			fabrica.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element sobre = fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(peticion)).getDocumentElement();
			cuerpoSoap = hijos(sobre).stream().filter(e -> nombre(e).equals("Body")).findFirst().orElse(null);
		}
		catch (Exception e)
		{
			throw errorCliente("La petición no es un sobre SOAP válido: " + e.getMessage());
		}
		List<Element> elementos = cuerpoSoap == null ? List.of() : hijos(cuerpoSoap);
		String op;
		if (!elementos.isEmpty())
			op = nombre(elementos.get(0));
		else if (accion != null && !accion.isBlank())
			op = accion.replace("\"", "").strip().replaceAll(".*/", "");
		else
			throw errorCliente("La petición no indica ninguna operación");
		Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (!elementos.isEmpty())
			for (Element e : hijos(elementos.get(0)))
				p.put(nombre(e), e.getTextContent());

		String resultado = switch (op)
		{
			case "GetVersion" -> texto(red.version);
			case "GetFechaModificacionTablas" -> fechaModificacionTablas();
			case "GetEstacionesCoordenadas" -> estacionesCoordenadas(entero(p, "IDProvincia"));
			case "GetHorarios" -> horarios(entero(p, "IDOrigen"), entero(p, "IDDestino"), fecha(p, "fecha"));
			case "GetParadasFecha" -> paradasFecha(p.getOrDefault("IDTren", "").strip(), p.getOrDefault("IDServicio", "").strip(), fecha(p, "Fecha"));
			case "GetTrenesEstacionHora" -> trenesEstacionHora(p.getOrDefault("data", ""));
			case "GetTarifasSimple" -> tarifasSimple(entero(p, "IDOrigen"), entero(p, "IDDestino"));
			default -> throw errorCliente("Operación desconocida: " + op);
		};
		return "<" + op + "Response xmlns=\"" + NS + "\"><" + op + "Result>" + resultado + "</" + op + "Result></" + op + "Response>";
	}

	private static List<Element> hijos(Element padre)
	{
		List<Element> hijos = new ArrayList<>();
		for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element e)
				hijos.add(e);
		return hijos;
	}

	private static String nombre(Node n)
	{
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName().replaceAll(".*:", "");
	}

	private static int entero(Map<String, String> p, String nombre)
	{
		try
		{
			return Integer.parseInt(p.getOrDefault(nombre, "").strip());
		}
		catch (NumberFormatException e)
		{
			throw errorCliente("Parámetro " + nombre + " no válido: '" + p.getOrDefault(nombre, "") + "'");
		}
	}

	private static LocalDate fecha(Map<String, String> p, String nombre)
	{
		try
		{
			return LocalDate.parse(p.getOrDefault(nombre, "").strip(), FECHA);
		}
		catch (DateTimeParseException e)
		{
			throw errorCliente("Parámetro " + nombre + " no válido (dd/MM/yyyy): '" + p.getOrDefault(nombre, "") + "'");
		}
	}

	// ---------------------------------------------------------------- XML of the results

	private static String texto(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** campos: name, value, name, value... A null value leaves the element out. */
	private static String elementos(Object... campos)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < campos.length; i += 2)
			if (campos[i + 1] != null)
				sb.append('<').append(campos[i]).append('>').append(texto(String.valueOf(campos[i + 1]))).append("</").append(campos[i]).append('>');
		return sb.toString();
	}

	/** A .NET DataSet as an ASMX service returns it; each row is elementos(...) output. */
	private static String tabla(List<String> filas)
	{
		StringBuilder sb = new StringBuilder("<xs:schema id=\"NewDataSet\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\"><xs:element name=\"NewDataSet\"/></xs:schema>");
		sb.append("<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\" xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"");
		if (filas.isEmpty())
			return sb.append("/>").toString();
		sb.append("><NewDataSet xmlns=\"\">");
		for (int i = 0; i < filas.size(); i++)
			sb.append("<Table diffgr:id=\"Table").append(i + 1).append("\" msdata:rowOrder=\"").append(i).append("\">").append(filas.get(i)).append("</Table>");
		return sb.append("</NewDataSet></diffgr:diffgram>").toString();
	}

	/** A time of that date as yyyy-MM-ddTHH:mm:ss. */
	private static String hora(LocalDate fecha, int minutos)
	{
		return fecha + "T" + hhmm(minutos) + ":00";
	}

	private static String hhmm(int minutos)
	{
		return String.format("%02d:%02d", minutos / 60 % 24, minutos % 60);
	}

	// ---------------------------------------------------------------- operations

	private String fechaModificacionTablas()
	{
		List<String> filas = new ArrayList<>();
		red.tablas.forEach((tabla, fecha) -> filas.add(elementos("Tabla", tabla, "Fecha", fecha)));
		return tabla(filas);
	}

	private String estacionesCoordenadas(int provincia)
	{
		List<String> filas = new ArrayList<>();
		for (Estacion e : red.estaciones.values())
			if (provincia == 0 || e.provincia() == provincia)
				filas.add(elementos("IDEstacion", e.id(), "Nombre", e.nombre(), "Latitud", e.latitud(), "Longitud", e.longitud()));
		return tabla(filas);
	}

	/**
	 * A direct trip carries "-" in the five transfer elements (the app's slicing of "-" fails and
	 * it leaves the transfer empty) and no IDServicioTransbordo. Motivo elements only go with a
	 * reason.
	 */
	private String horarios(int origen, int destino, LocalDate fecha)
	{
		List<String> filas = new ArrayList<>();
		for (Viaje v : red.viajes(origen, destino, fecha))
		{
			boolean directo = v.directo();
			int duracion = v.baja().llegada() - v.sube().salida();
			filas.add(elementos(
					"IDTrenOrigen", v.a().id(),
					"IDEstacionOrigen", v.sube().estacion().id(),
					"EstacionOrigen", v.sube().estacion().nombre(),
					"HoraSalidaOrigen", hora(fecha, v.sube().salida()),
					"IDEstacionTransbordo", directo ? "-" : v.bajaA().estacion().id(),
					"EstacionTransbordo", directo ? "-" : v.bajaA().estacion().nombre(),
					"HoraLlegadaTransbordo", directo ? "-" : hora(fecha, v.bajaA().llegada()),
					"IDTrenTransbordo", directo ? "-" : v.b().id(),
					"HoraSalidaTransbordo", directo ? "-" : hora(fecha, v.subeB().salida()),
					"IDEstacionDestino", v.baja().estacion().id(),
					"EstacionDestino", v.baja().estacion().nombre(),
					"HoraLlegadaDestino", hora(fecha, v.baja().llegada()),
					"DuracionViaje", "0001-01-01T" + hhmm(duracion) + ":00",
					"IDServicioOrigen", v.a().linea().id(),
					"IDServicioTransbordo", directo ? null : v.b().linea().id(),
					"TipoCancelacionOrigen", v.a().tipoCancelacion(),
					"MotivoCancelacionOrigen", v.a().motivoCancelacion(),
					"TipoCancelacionTransbordo", directo ? 0 : v.b().tipoCancelacion(),
					"MotivoCancelacionTransbordo", directo ? null : v.b().motivoCancelacion()));
		}
		return tabla(filas);
	}

	/** Every stop of a cancelled train counts as cancelled, with the train's reason. */
	private String paradasFecha(String idTren, String idServicio, LocalDate fecha)
	{
		Tren tren;
		try
		{
			tren = idTren.isEmpty() ? null : red.trenes.get(Integer.parseInt(idTren));
			if (tren != null && !idServicio.isEmpty() && Integer.parseInt(idServicio) != tren.linea().id())
				tren = null;
		}
		catch (NumberFormatException e)
		{
			throw errorCliente("Parámetro IDTren o IDServicio no válido");
		}
		List<String> filas = new ArrayList<>();
		if (tren != null && tren.circula(fecha))
			for (Parada p : tren.paradas())
			{
				String motivo = tren.suprimido() ? tren.motivoSupresion() : p.motivoSupresion();
				filas.add(elementos(
						"IDEstacion", p.estacion().id(),
						"Nombre", p.estacion().nombre(),
						"HoraLlegada", hora(fecha, p.llegada()),
						"HoraSalida", hora(fecha, p.salida()),
						"DuracionParada", (p.salida() - p.llegada()) + ".0",
						"TipoParada", p.tipo(),
						"Cancelada", motivo != null,
						"MotivoCancelacion", motivo));
			}
		return tabla(filas);
	}

	/**
	 * The trains due at a station (running today, timetable time there within the next
	 * minutes), from the encrypted request the app builds. A train that skips this station is
	 * reported as cancelled, with the reason.
	 */
	private String trenesEstacionHora(String data)
	{
		int[] peticion = descifrar(data);
		int estacion = peticion[0], minutos = peticion[1];
		LocalDateTime ahora = LocalDateTime.now(reloj);
		int ahoraMin = ahora.getHour() * 60 + ahora.getMinute();
		double ahoraExacto = ahora.toLocalTime().toSecondOfDay() / 60.0;
		List<Tren> trenes = new ArrayList<>();
		for (Tren t : red.trenes.values())
		{
			int i = t.indice(estacion, 0);
			if (i >= 0 && t.circula(ahora.toLocalDate()))
			{
				int hora = i == 0 ? t.primera().salida() : t.paradas().get(i).llegada();
				if (hora >= ahoraMin && hora <= ahoraMin + minutos)
					trenes.add(t);
			}
		}
		trenes.sort((a, b) -> Integer.compare(horaEn(a, estacion), horaEn(b, estacion)));
		StringBuilder sb = new StringBuilder();
		for (Tren t : trenes)
		{
			int i = t.indice(estacion, 0);
			Parada p = t.paradas().get(i);
			int hora = horaEn(t, estacion);
			double enHorario = ahoraExacto - t.retraso(); // where the timetable had it now
			boolean enMarcha = !t.suprimido() && enHorario >= t.primera().salida();
			double[] posicion = posicion(t, enHorario);
			String motivo = t.suprimido() ? t.motivoSupresion() : p.motivoSupresion();
			sb.append("<Tren>").append(elementos(
					"IDTren", t.id(),
					"Nombre", t.nombre(),
					"HoraEstimada", hhmm(hora),
					"HoraPrevista", enMarcha ? hhmm(hora + t.retraso()) : "No disponible ",
					"Origen", t.primera().estacion().nombre(),
					"Destino", t.ultima().estacion().nombre(),
					"Minutos", hora - ahoraMin,
					"Tipo", i == 0 ? 0 : i == t.paradas().size() - 1 ? 2 : 1,
					"Rumbo", Math.round(posicion[2]) % 360,
					"DuracionParada", p.salida() - p.llegada(),
					"Latitud", enMarcha ? String.format(Locale.ROOT, "%.6f", posicion[0]) : null,
					"Longitud", enMarcha ? String.format(Locale.ROOT, "%.6f", posicion[1]) : null,
					"Cancelado", motivo != null ? 1 : 0,
					"MotivoCancelacion", motivo,
					"Retraso", t.retraso())).append("</Tren>");
		}
		return sb.toString();
	}

	private static int horaEn(Tren t, int estacion)
	{
		int i = t.indice(estacion, 0);
		return i == 0 ? t.primera().salida() : t.paradas().get(i).llegada();
	}

	/**
	 * {latitude, longitude, heading} of the train at that timetable minute: at a station while
	 * stopped there (or before it sets off, or after it ends), else interpolated between the two
	 * stations it runs between. The heading is that of the stretch it is on or starts next.
	 */
	private static double[] posicion(Tren t, double minuto)
	{
		List<Parada> ps = t.paradas();
		int n = ps.size();
		for (int k = 0; k < n; k++)
		{
			Parada p = ps.get(k);
			if (minuto > p.salida() && k < n - 1)
				continue;
			Estacion e = p.estacion();
			if (k == 0 || minuto >= p.llegada())
			{
				double rumbo = k < n - 1 ? rumbo(e, ps.get(k + 1).estacion()) : rumbo(ps.get(k - 1).estacion(), e);
				return new double[] { e.lat(), e.lon(), rumbo };
			}
			Parada antes = ps.get(k - 1);
			double f = (minuto - antes.salida()) / Math.max(1, p.llegada() - antes.salida());
			Estacion a = antes.estacion();
			return new double[] { a.lat() + f * (e.lat() - a.lat()), a.lon() + f * (e.lon() - a.lon()), rumbo(a, e) };
		}
		throw new IllegalStateException("tren sin paradas");
	}

	/** Initial bearing from a to b, degrees clockwise from north, 0 to 360. */
	private static double rumbo(Estacion a, Estacion b)
	{
		double f1 = Math.toRadians(a.lat()), f2 = Math.toRadians(b.lat()), dl = Math.toRadians(b.lon() - a.lon());
		double y = Math.sin(dl) * Math.cos(f2);
		double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/**
	 * The app sends Base64 of AES/ECB/PKCS7 (PKCS5 in the JDK: the same padding for AES) over
	 * "FVPOS" + station (5 digits) + minutes (4 digits), keyed with today's date as ddyyyyMM +
	 * the key prefix. Today is the clock's instant in the default time zone (as the app
	 * computes it); the clock's own zone's date is tried too when it differs.
	 */
	private int[] descifrar(String data)
	{
		byte[] cifrado;
		try
		{
			cifrado = Base64.getMimeDecoder().decode(data.strip());
		}
		catch (IllegalArgumentException e)
		{
			throw errorCliente("Datos no válidos: no es Base64");
		}
		LinkedHashSet<LocalDate> dias = new LinkedHashSet<>();
		dias.add(reloj.instant().atZone(ZoneId.systemDefault()).toLocalDate());
		dias.add(LocalDate.now(reloj));
		for (LocalDate dia : dias)
		{
			try
			{
				Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
				byte[] clave = (dia.format(FECHA_CLAVE) + PREFIJO_CLAVE).getBytes(StandardCharsets.US_ASCII);
				aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(clave, "AES"));
				Matcher m = Pattern.compile("FVPOS(\\d{5,})(\\d{4})").matcher(new String(aes.doFinal(cifrado), StandardCharsets.US_ASCII));
				if (m.matches())
					return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
			}
			catch (GeneralSecurityException | NumberFormatException e)
			{
				// not this day's key; try the next or fail below
			}
		}
		throw errorCliente("Datos no válidos: no se pueden descifrar");
	}

	/** Commuter fare by zones when both ends have a zone, regional fare by km otherwise. */
	private String tarifasSimple(int origen, int destino)
	{
		Estacion o = red.estaciones.get(origen), d = red.estaciones.get(destino);
		if (o == null || d == null)
			throw errorCliente("Estación desconocida: " + (o == null ? origen : destino));
		List<Integer> camino = red.recorrido(origen, destino);
		if (origen == destino || camino.isEmpty())
			return tabla(List.of(elementos("IDOrigen", origen, "Origen", o.nombre(), "IDDestino", destino, "Destino", d.nombre(),
					"NumZonas", 0, "LiteralZonas", "-", "Km", 0, "Ambito", "-", "Sencillo", "0.00", "IV", "0.00",
					"BonoTren", "0.00", "Mensual", "0.00", "Error", 1)));
		int km = red.km(camino), zonas = red.zonas(camino);
		boolean cercanias = zonas > 0 && !red.tarifasCercanias.isEmpty();
		Tarifa t = cercanias ? Red.tarifa(red.tarifasCercanias, zonas) : Red.tarifa(red.tarifasRegionales, km);
		return tabla(List.of(elementos(
				"IDOrigen", origen,
				"Origen", o.nombre(),
				"IDDestino", destino,
				"Destino", d.nombre(),
				"NumZonas", cercanias ? zonas : 0,
				"LiteralZonas", cercanias ? zonas + (zonas == 1 ? " zona" : " zonas") : "-",
				"Km", km,
				"Ambito", cercanias ? "C" : "R",
				"Sencillo", t.sencillo(),
				"IV", t.idaYVuelta(),
				"BonoTren", t.bonoTren(),
				"Mensual", t.mensual(),
				"Error", 0)));
	}
}
