package ru.garrolix;

/**
 * Колбек для обработки успешной или неуспешной выгрузки данных.
 * 
 */
public interface UpdateCallback {
	/* Запрос завершился успешно */
	public void onCompleted();

	/* Запрос завершился неуспешно */
	public void onError(final String errorMessage);
}
