// Stand-in for the timetable web service the app talks to: see ServicioHorarios.
package feve.servicio;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The network read from the data file (format described in datos.txt): stations, lines, trains
 * with their stops, incidents and fares, and the searches the operations need. Times are
 * minutes from midnight. Immutable once read, so it can serve several requests at once.
 */
final class Red
{
	record Estacion(int id, String nombre, String latitud, String longitud, int provincia, int zona)
	{
		double lat() { return Double.parseDouble(latitud); }
		double lon() { return Double.parseDouble(longitud); }
	}

	record Linea(int id, String nombre, List<Integer> estaciones, Map<Integer, Integer> km) {}

	/** tipo is the TipoParada; motivoSupresion is null unless the train skips this stop. */
	record Parada(Estacion estacion, int llegada, int salida, int tipo, String motivoSupresion) {}

	record Tren(int id, Linea linea, List<Parada> paradas, String dias, int retraso, String motivoSupresion)
	{
		boolean circula(LocalDate fecha) { return dias.charAt(fecha.getDayOfWeek().getValue() - 1) != '-'; }
		boolean suprimido() { return motivoSupresion != null; }
		String nombre() { return linea.nombre() + " " + id; }
		Parada primera() { return paradas.get(0); }
		Parada ultima() { return paradas.get(paradas.size() - 1); }

		/** Index of the stop at that station from index desde on, or -1. */
		int indice(int estacion, int desde)
		{
			for (int i = Math.max(desde, 0); i < paradas.size(); i++)
				if (paradas.get(i).estacion().id() == estacion)
					return i;
			return -1;
		}

		/** 0 runs normally, 1 cancelled, 2 runs but skips some stop. */
		int tipoCancelacion()
		{
			if (suprimido())
				return 1;
			return paradas.stream().anyMatch(p -> p.motivoSupresion() != null) ? 2 : 0;
		}

		/** The reason that goes with tipoCancelacion, or null. */
		String motivoCancelacion()
		{
			if (suprimido())
				return motivoSupresion;
			return paradas.stream().map(Parada::motivoSupresion).filter(m -> m != null).findFirst().orElse(null);
		}
	}

	/** One fare row: hasta is the zones (commuter) or the top km (regional) it applies up to. */
	record Tarifa(int hasta, String sencillo, String idaYVuelta, String bonoTren, String mensual) {}

	/**
	 * A trip from sube (a stop of a) to baja (a stop of b, or of a when direct). A transfer trip
	 * gets off a at bajaA and boards b at subeB, at the same station.
	 */
	record Viaje(Tren a, Parada sube, Parada bajaA, Tren b, Parada subeB, Parada baja)
	{
		boolean directo() { return b == null; }
		Tren ultimoTren() { return directo() ? a : b; }
	}

	String version = "";
	final Map<String, String> tablas = new LinkedHashMap<>();
	final Map<Integer, Estacion> estaciones = new LinkedHashMap<>();
	final Map<Integer, Linea> lineas = new LinkedHashMap<>();
	final Map<Integer, Tren> trenes = new LinkedHashMap<>();
	final List<Tarifa> tarifasCercanias = new ArrayList<>();
	final List<Tarifa> tarifasRegionales = new ArrayList<>();

	Red(String datos)
	{
		Map<String, Object[]> recorridos = new HashMap<>(); // clave -> {Linea, List<int[]>}
		int numero = 0;
		for (String linea : datos.split("\r?\n"))
		{
			numero++;
			linea = linea.strip();
			if (linea.isEmpty() || linea.startsWith("#"))
				continue;
			if (linea.contains(";"))
				throw new IllegalArgumentException("Línea " + numero + ": los datos no pueden llevar \";\"");
			String[] c = linea.split("\\|");
			try
			{
				switch (c[0])
				{
					case "VERSION" -> version = c[1];
					case "TABLA" -> tablas.put(c[1], c[2]);
					case "ESTACION" -> estaciones.put(entero(c[1]), new Estacion(entero(c[1]), c[2], decimal(c[3]), decimal(c[4]), entero(c[5]), entero(c[6])));
					case "LINEA" ->
					{
						List<Integer> ids = new ArrayList<>();
						Map<Integer, Integer> km = new HashMap<>();
						for (String par : c[4].split(","))
						{
							String[] p = par.split(":");
							estacion(entero(p[0]));
							ids.add(entero(p[0]));
							km.put(entero(p[0]), entero(p[1]));
						}
						lineas.put(entero(c[1]), new Linea(entero(c[1]), c[2], ids, km));
					}
					case "RECORRIDO" ->
					{
						List<int[]> paradas = new ArrayList<>();
						for (String parada : c[3].split(","))
						{
							String[] p = parada.split("/");
							estacion(entero(p[0]));
							paradas.add(new int[] { entero(p[0]), entero(p[1]), entero(p[2]), p.length > 3 ? entero(p[3]) : 1 });
						}
						recorridos.put(c[1], new Object[] { linea(entero(c[2])), paradas });
					}
					case "TREN" ->
					{
						Object[] r = recorridos.get(c[2]);
						if (r == null || !c[3].matches("[LMXJVSD-]{7}"))
							throw new IllegalArgumentException("recorrido o días no válidos");
						String[] hm = c[4].split(":");
						int salida = entero(hm[0]) * 60 + entero(hm[1]);
						List<Parada> paradas = new ArrayList<>();
						@SuppressWarnings("unchecked") List<int[]> plantilla = (List<int[]>) r[1];
						for (int[] p : plantilla)
							paradas.add(new Parada(estaciones.get(p[0]), salida + p[1], salida + p[2], p[3], null));
						if (paradas.get(paradas.size() - 1).llegada() >= 24 * 60)
							throw new IllegalArgumentException("el tren no puede pasar de medianoche");
						trenes.put(entero(c[1]), new Tren(entero(c[1]), (Linea) r[0], paradas, c[3], 0, null));
					}
					case "RETRASO" ->
					{
						Tren t = tren(entero(c[1]));
						trenes.put(t.id(), new Tren(t.id(), t.linea(), t.paradas(), t.dias(), entero(c[2]), t.motivoSupresion()));
					}
					case "SUPRIMIDO" ->
					{
						Tren t = tren(entero(c[1]));
						trenes.put(t.id(), new Tren(t.id(), t.linea(), t.paradas(), t.dias(), t.retraso(), c[2]));
					}
					case "PARADA_SUPRIMIDA" ->
					{
						Tren t = tren(entero(c[1]));
						int i = t.indice(entero(c[2]), 0);
						if (i < 0)
							throw new IllegalArgumentException("el tren no para en " + c[2]);
						List<Parada> paradas = new ArrayList<>(t.paradas());
						Parada p = paradas.get(i);
						paradas.set(i, new Parada(p.estacion(), p.llegada(), p.salida(), p.tipo(), c[3]));
						trenes.put(t.id(), new Tren(t.id(), t.linea(), List.copyOf(paradas), t.dias(), t.retraso(), t.motivoSupresion()));
					}
					case "TARIFA_C" -> tarifasCercanias.add(new Tarifa(entero(c[1]), decimal(c[2]), decimal(c[3]), decimal(c[4]), decimal(c[5])));
					case "TARIFA_R" -> tarifasRegionales.add(new Tarifa(entero(c[1]), decimal(c[2]), decimal(c[3]), decimal(c[4]), decimal(c[5])));
					default -> throw new IllegalArgumentException("tipo de línea desconocido " + c[0]);
				}
			}
			catch (RuntimeException e)
			{
				throw new IllegalArgumentException("Línea " + numero + " de los datos: " + e.getMessage(), e);
			}
		}
		tarifasCercanias.sort(Comparator.comparingInt(Tarifa::hasta));
		tarifasRegionales.sort(Comparator.comparingInt(Tarifa::hasta));
	}

	private static int entero(String s) { return Integer.parseInt(s.strip()); }

	private static String decimal(String s)
	{
		Double.parseDouble(s); // only checks it
		return s.strip();
	}

	Estacion estacion(int id)
	{
		Estacion e = estaciones.get(id);
		if (e == null)
			throw new IllegalArgumentException("estación desconocida " + id);
		return e;
	}

	private Linea linea(int id)
	{
		Linea l = lineas.get(id);
		if (l == null)
			throw new IllegalArgumentException("línea desconocida " + id);
		return l;
	}

	private Tren tren(int id)
	{
		Tren t = trenes.get(id);
		if (t == null)
			throw new IllegalArgumentException("tren desconocido " + id);
		return t;
	}

	/**
	 * The trips from origen to destino on that date, by departure: every train that stops at
	 * origen and later at destino, and for each train from origen that does not reach destino,
	 * its best connection (earliest arrival) at one of its later stops with the first train
	 * that leaves there after it arrives, reaches destino and does not call at origen. Transfer
	 * trips that another trip beats (leaves no earlier and arrives no later) are dropped.
	 */
	List<Viaje> viajes(int origen, int destino, LocalDate fecha)
	{
		List<Viaje> viajes = new ArrayList<>();
		if (origen == destino)
			return viajes;
		List<Tren> delDia = trenes.values().stream().filter(t -> t.circula(fecha)).toList();
		for (Tren a : delDia)
		{
			int i = a.indice(origen, 0);
			if (i < 0)
				continue;
			int j = a.indice(destino, i + 1);
			if (j > 0)
			{
				viajes.add(new Viaje(a, a.paradas().get(i), null, null, null, a.paradas().get(j)));
				continue;
			}
			Viaje mejor = null;
			for (int x = i + 1; x < a.paradas().size(); x++)
			{
				Parada bajaA = a.paradas().get(x);
				if (bajaA.motivoSupresion() != null)
					continue;
				Viaje primero = null; // the first train that connects there
				for (Tren b : delDia)
				{
					int k = b.indice(bajaA.estacion().id(), 0);
					int m = b.indice(destino, k + 1);
					if (b == a || b.suprimido() || k < 0 || m < 0 || b.indice(origen, 0) >= 0)
						continue;
					Parada subeB = b.paradas().get(k);
					if (subeB.motivoSupresion() != null || subeB.salida() < bajaA.llegada())
						continue;
					if (primero == null || subeB.salida() < primero.subeB().salida())
						primero = new Viaje(a, a.paradas().get(i), bajaA, b, subeB, b.paradas().get(m));
				}
				if (primero != null && (mejor == null || primero.baja().llegada() < mejor.baja().llegada()))
					mejor = primero;
			}
			if (mejor != null)
				viajes.add(mejor);
		}
		List<Viaje> resultado = new ArrayList<>();
		for (Viaje v : viajes)
		{
			boolean superado = !v.directo() && viajes.stream().anyMatch(o -> o != v
					&& !o.a().suprimido()
					&& o.sube().salida() >= v.sube().salida() && o.baja().llegada() <= v.baja().llegada()
					&& (o.sube().salida() > v.sube().salida() || o.baja().llegada() < v.baja().llegada() || o.directo() || viajes.indexOf(o) < viajes.indexOf(v)));
			if (!superado)
				resultado.add(v);
		}
		resultado.sort(Comparator.comparingInt((Viaje v) -> v.sube().salida()).thenComparingInt(v -> v.baja().llegada()));
		return resultado;
	}

	/**
	 * The stations travelled through from origen to destino, both included: along one line when
	 * both are on it, else along two lines changing at the common station that makes it
	 * shortest. Empty when there is no such route.
	 */
	List<Integer> recorrido(int origen, int destino)
	{
		List<Integer> mejor = List.of();
		int mejorKm = Integer.MAX_VALUE;
		for (Linea l1 : lineas.values())
			for (Linea l2 : lineas.values())
			{
				if (!l1.km().containsKey(origen) || !l2.km().containsKey(destino))
					continue;
				for (int cambio : l1.estaciones())
				{
					if (!l2.km().containsKey(cambio))
						continue;
					int km = Math.abs(l1.km().get(origen) - l1.km().get(cambio)) + Math.abs(l2.km().get(cambio) - l2.km().get(destino));
					if (km < mejorKm)
					{
						mejorKm = km;
						List<Integer> camino = new ArrayList<>(tramo(l1, origen, cambio));
						List<Integer> segundo = tramo(l2, cambio, destino);
						camino.addAll(segundo.subList(1, segundo.size()));
						mejor = camino;
					}
				}
			}
		return mejor;
	}

	private static List<Integer> tramo(Linea l, int desde, int hasta)
	{
		int i = l.estaciones().indexOf(desde), j = l.estaciones().indexOf(hasta);
		List<Integer> tramo = new ArrayList<>();
		for (int k = i; ; k += Integer.signum(j - i))
		{
			tramo.add(l.estaciones().get(k));
			if (k == j)
				return tramo;
		}
	}

	/** Km along a route given by recorrido: each consecutive pair shares a line. */
	int km(List<Integer> camino)
	{
		int km = 0;
		for (int k = 1; k < camino.size(); k++)
		{
			int a = camino.get(k - 1), b = camino.get(k);
			km += lineas.values().stream().filter(l -> l.km().containsKey(a) && l.km().containsKey(b))
					.mapToInt(l -> Math.abs(l.km().get(a) - l.km().get(b))).min().orElse(0);
		}
		return km;
	}

	/** Zones travelled through: the zone changes along the route plus one; 0 if any has none. */
	int zonas(List<Integer> camino)
	{
		int zonas = 1;
		for (int k = 0; k < camino.size(); k++)
		{
			int zona = estaciones.get(camino.get(k)).zona();
			if (zona == 0)
				return 0;
			if (k > 0 && zona != estaciones.get(camino.get(k - 1)).zona())
				zonas++;
		}
		return zonas;
	}

	/** The first row of the table whose limit reaches valor, or its last row. */
	static Tarifa tarifa(List<Tarifa> tabla, int valor)
	{
		return tabla.stream().filter(t -> valor <= t.hasta()).findFirst().orElse(tabla.get(tabla.size() - 1));
	}
}
