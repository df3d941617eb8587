package com.peltelin.GoFitness.library;

/**
 * App-wide settings. The gym name appears in several places that must change together.
 */
public class Constants {
	// Gym Name
	public static final String GYM_NAME = "GoFitness";
	public static final String AMAZON_GYM_NAME = "GoFitness";
	public static final String GYM_NAME_SHORT = "GoFitness";

	// Array with Gyms
	public static String[] VERIFY_GYM_EXERCISES = { "GoFitness" };
	public static String[] VERIFY_GYM_PT = { "Ginásio Tripla Forma", "Alma Fitness" };
	public static String[] VERIFY_GYM_GROUP_CLASSES = { "Alive Fitness Club" };
	public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER = { "Be Fit" };
	public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT = {"Phive"};
	public static String CODIGO_ATUALIZAR_APP = "1234598765";
	
	// Configurações das Configurações, por  ginásio (no caso de não utilizar é 1 (um), para ficar ativo sempre)
	public static int MODULO_PLANOS_TREINO = 1;
	public static int MODULO_SESSAO_PT = 1;
	public static int MODULO_RESERVA_AULAS = 1;
	
	// Web Service Gym Name (underScore for the same gym having two diferents gyms names)
	public static final String WEB_SERVICES_GYM_NAME = "GoFitness";
	
	// ----------- Setups for training plans IMC
	// Math percentages
	// Percentage limit - magra, mg, g, gg
	public static final int MAX_W_MG_25 = 20;
	public static final int W_MAX_W_MG_25 = 28;
	public static final int MAX_W_MG_35 = 22;
	public static final int W_MAX_W_MG_35 = 29;
	public static final int MAX_W_MG_45 = 25;
	public static final int W_MAX_W_MG_45 = 32;
	public static final int MAX_W_MG_55 = 27;
	public static final int W_MAX_W_MG_55 = 34;
	public static final int MAX_W_MG_65 = 27;
	public static final int W_MAX_W_MG_65 = 35;
	// Percentage limit - mg, magra, g, gg
	public static final int MAX_B_MG_25 = 24;
	public static final int W_MAX_B_MG_25 = 31;
	public static final int MAX_B_MG_35 = 24;
	public static final int W_MAX_B_MG_35 = 33;
	public static final int MAX_B_MG_45 = 29;
	public static final int W_MAX_B_MG_45 = 36;
	public static final int MAX_B_MG_55 = 30;
	public static final int W_MAX_B_MG_55 = 38;
	public static final int MAX_B_MG_65 = 30;
	public static final int W_MAX_B_MG_65 = 38;
	// Percentage limit Elevada(muito magra) , g, gg
	public static final int MAX_E_MG_25 = 10;
	public static final int W_MAX_E_MG_25 = 19;
	public static final int MAX_E_MG_35 = 15;
	public static final int W_MAX_E_MG_35 = 20;
	public static final int MAX_E_MG_45 = 18;
	public static final int W_MAX_E_MG_45 = 23;
	public static final int MAX_E_MG_55 = 20;
	public static final int W_MAX_E_MG_55 = 25;
	public static final int MAX_E_MG_65 = 21;
	public static final int W_MAX_E_MG_65 = 26;
	// Percentage limit Gorda, gg
	public static final int MAX_G_MG_25 = 16;
	public static final int W_MAX_G_MG_25 = 25;
	public static final int MAX_G_MG_35 = 20;
	public static final int W_MAX_G_MG_35 = 25;
	public static final int MAX_G_MG_45 = 23;
	public static final int W_MAX_G_MG_45 = 29;
	public static final int MAX_G_MG_55 = 25;
	public static final int W_MAX_G_MG_55 = 31;
	public static final int MAX_G_MG_65 = 25;
	public static final int W_MAX_G_MG_65 = 32;
	
	// Server Configurations of images
	// The system property points the app at another image host (a server on this machine)
	public static final String AMAZON_IMAGES_URL = System.getProperty("gofitness.imagesUrl", "https://s3.amazonaws.com/VirtualGYM/images/GoFitness/exercises/");
	public static final String AMAZON_USER_IMAGES_URL = "https://s3.amazonaws.com/VirtualGYM/images/GoFitness/users/";
	/**
	 * Built from AMAZON_GYM_NAME, and ends with the same trailing slash.
	 */
	public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://s3.amazonaws.com/VirtualGYM/images/" + Constants.AMAZON_GYM_NAME+ "/" + "group_classes/mobile/";
	public static final String AMAZON_USER_IMAGES_URL_PROF = "https://s3.amazonaws.com/VirtualGYM/images/" + Constants.AMAZON_GYM_NAME+ "/" + "users/employees/";
		
	// Server Configurations of codes constants, for print or other features
	// Codigo Sócio para mandar info para imprimir do o plano de treino
	public static final String CODIGO_SOCIO_IMPRIMIR = "0000";
	
	// Servidor
	// The system property points the app at another server (a server on this machine)
	public static final String BASE_URL = System.getProperty("gofitness.baseUrl", "https://"+Constants.GYM_NAME.toLowerCase()+".onvirtualgym.com/"); // AMAZON
	
	// APIs Constants
	public static final String ALL_GYMS_URL_CONF = "apiUsers.php?method=getConfigurationsDataTablet";
	public static final String USERS_URL = "apiUsers.php";
	public static final String GROUPCLASSES_URL = "apiGroupClasses.php";
	public static final String TRAINING_PLAN_URL = "api.php";
	public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
	public static final String LOGIN_URL = "apiUsers.php?method=getUserRestrict"; // Login url of CORE Gym
	public static final String LOGIN_URL_TABLET = "apiUsers.php?method=loginUserClientTablet"; // Login url TABLET of CORE Gym
	public static final String REGIST_URL = "apiUsers.php?method=registClient"; // Regist url of CORE Gym
	public static final String SEND_CODE_TO_CLIENT = "apiUsers.php?method=sendRegisterCodeToClient";
	public static final String VERIFY_STATE_OF_CLIENT = "apiUsers.php?method=verifyStateOfClient";
	public static final String ADD_RESERVATION_URL = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
	public static final String ADD_RESERVATION_URL_GUEST_MEMBER = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
	public static final String URL_FINALIZE_TRAINING_PLAN = "api.php?method=finishTrainingPlanOfClient";
	public static final String URL_GET_DETAILS_GROUP_CLASSES = "apiGroupClasses.php?method=getDetailsGroupClassFromEmployee";
	public static final String SEND_EMAIL_TO_CLIENTS = "api.php?method=getSendEmailToClients";
	
	// APIs Session - Personal training 
	public static final String INSERT_RESERVATION_OF_PT_OLD = "apiPTServices.php?method=addReservationOfPtOld";
	public static final String INSERT_RESERVATION_OF_PT_NEW = "apiPTServices.php?method=addReservationOfPtNew";
	/**
	 * Same script as USERS_URL, with no method in the query, unlike the two paths above.
	 */
	public static final String REMOVE_RESERVE_OF_PT = "apiUsers.php";
	
	public static final String CHECK_LICENSE_TABLETS = "checkLicenseTablets";
	public static final String CHECK_LICENSE_TABLETS_VENDOR_ID = "checkLicenseTabletsVendorId";

	// Shared prefs
	public static final String PREFS_NAME = "com.onvirtualgym.tablet";
	
	// Content-Type
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_PDF = "application/pdf";

}
