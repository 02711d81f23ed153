package uk.co.tallatro.www.TallatroHD;

/**
 * 界面控制接口
 */
public interface ViewControllerInterface {
}
