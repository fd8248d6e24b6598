// Seeds the local Parse Server through its REST API with the master key.
// Idempotent: it adds the sample establishment only when there is no Cliente row yet.
// Usage: node seed.js   (the server must be running; see start.sh)
const config = require('./config');

const headers = {
  'X-Parse-Application-Id': config.appId,
  'X-Parse-Master-Key': config.masterKey,
  'Content-Type': 'application/json',
};

// The app shows the first Cliente by ascending "orden" (DetalleFragment.loadDetail).
// orden 0 is the single store: it maps to the user flag "admin" and to the class names without a
// numeric suffix (Categoria, Lastminute, Promocion, Galeria).
const cliente = {
  orden: 0,
  inactivo: false,
  name: 'Peluquería Codeapp',
  desc_es:
    'Peluquería de barrio en el centro de Madrid. Cortes, color, peinados y tratamientos ' +
    'capilares para toda la familia. Reserva tu cita desde la app.',
  desc_en:
    'Neighbourhood hair salon in central Madrid. Cuts, colour, styling and hair treatments ' +
    'for the whole family. Book your appointment from the app.',
  horario1_es: 'Lunes a viernes: 9:30 - 14:00 y 16:30 - 20:30',
  horario1_en: 'Monday to Friday: 9:30 - 14:00 and 16:30 - 20:30',
  horario2_es: 'Sábados: 9:30 - 14:00. Domingos cerrado',
  horario2_en: 'Saturdays: 9:30 - 14:00. Closed on Sundays',
  textReservarDetalle_es: 'Reservar cita',
  textReservarDetalle_en: 'Book an appointment',
  textReservar2Detalle_es: 'Pedir cita',
  textReservar2Detalle_en: 'Ask for an appointment',
  telefono: '+34910000000',
  email: 'info@codeapp.example',
  link: 'https://codeapp.example',
  direccion: 'Calle Mayor 1, 28013 Madrid',
  location: { __type: 'GeoPoint', latitude: 40.4168, longitude: -3.7038 },
  bannerOn: false,
  cat_dark: false,
  buttonHome: false,
  atributos: false,
  desactivarMotor: false,
  gestordereservas: true,
  categoriasModulo: true,
  conEstadisticas: true,
  carroCompra: { carroActivado: false },
  currency: '€',
  localeIdentifier: 'es_ES',
};

// The columns the app's lists query. On PostgreSQL a query on a column the class has never had
// matches nothing, also for "not equal" (e.g. ocultarUser != true) and "does not exist", so they
// must exist before the first row that lacks them.
const columnas = {
  Lastminute: {
    categorias: 'Array', fecha: 'Date', fechaFinal: 'Date', fechaVisible: 'Date', contador: 'Number',
    ocultarpromo: 'Boolean', cleantheme: 'Boolean', articuloOnline: 'Boolean', ocultarTienda: 'Boolean',
    desactivarMotor: 'Boolean',
  },
  Categoria: { isSubcategory: 'Boolean', tienda: 'Boolean', orden: 'Number', subcategorias: 'Array', imagen: 'String' },
  Reserva: { ocultarUser: 'Boolean', ocultarParaAdmin: 'Boolean' },
  ReservaTienda: { ocultarUser: 'Boolean', ocultarParaAdmin: 'Boolean' },
  Checkin: { disabled: 'Boolean' },
};

async function crearColumnas() {
  for (const [clase, tipos] of Object.entries(columnas)) {
    const url = `${config.serverURL}/schemas/${clase}`;
    const actual = await fetch(url, { headers });
    const existentes = actual.ok ? (await actual.json()).fields : null;
    const fields = {};
    for (const [campo, type] of Object.entries(tipos)) {
      if (!existentes || !existentes[campo]) fields[campo] = { type };
    }
    if (Object.keys(fields).length === 0) continue;
    const res = await fetch(url, {
      method: existentes ? 'PUT' : 'POST',
      headers,
      body: JSON.stringify({ className: clase, fields }),
    });
    if (!res.ok) throw new Error(`schema ${clase}: HTTP ${res.status} ${await res.text()}`);
  }
}

async function main() {
  await crearColumnas();
  const base = `${config.serverURL}/classes/Cliente`;
  // A limit query, not count: on PostgreSQL a count without constraints is only an estimate.
  const found = await fetch(`${base}?limit=1&keys=objectId`, { headers });
  if (!found.ok) throw new Error(`query Cliente: HTTP ${found.status} ${await found.text()}`);
  const { results } = await found.json();
  if (results.length > 0) {
    console.log('seed: Cliente already present, nothing added');
    return;
  }
  const res = await fetch(base, { method: 'POST', headers, body: JSON.stringify(cliente) });
  if (!res.ok) throw new Error(`create Cliente: HTTP ${res.status} ${await res.text()}`);
  const { objectId } = await res.json();
  console.log(`seed: added Cliente "${cliente.name}" (orden 0, objectId ${objectId})`);
}

main().catch((err) => {
  console.error(`seed failed: ${err.message}`);
  process.exit(1);
});
