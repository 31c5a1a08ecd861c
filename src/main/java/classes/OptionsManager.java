package classes;

public final class OptionsManager {

	private SmsSender store;
	private final SmsListener engine;

	public OptionsManager(final SmsListener engine) {
		this.engine = engine;
		this.store = new SmsSender(this.engine);
	}

	public final synchronized void put(final String key, final String value) {
		this.store.send(key, value);
	}
}
